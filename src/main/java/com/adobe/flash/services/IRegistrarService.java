package com.adobe.flash.services;

/**
 * The service that the code model bundles register in the OSGi framework. CMApplication forwards
 * every request to it.
 */
public interface IRegistrarService {

    /** Set the root dir of the workspace. */
    void initWorkspaceLocation( String rootDir );

    /** Set how many files may be open at once. */
    void setFileCap( int fileCap );

    /** Load the project at the given location with its class path, optionally forcing a reload. */
    boolean loadProject( String location, String patchedClassPath, boolean forceReload );

    /** Whether the class path differs from the one stored for the project. */
    boolean projectChanged( String location, String patchedClassPath );

    /** Delete information about the project at the given location. */
    boolean deleteProject( String location );

    /** Unload the project at the given location. */
    boolean unloadProject( String location );

    /** Open a file in the given loaded project. */
    boolean openFileInProject( String projectLocation, String fileLocation, boolean frameLabels );

    /** Open a file from a disk file location. */
    boolean openFile( String fileLocation );

    /** Close the given file. */
    boolean closeFile( String fileLocation );

    /** Read an open file from disk again. */
    boolean diskFileChanged( String fileLocation );

    /** Replace the contents of an open file. */
    boolean openFileChanged( String fileLocation, String code );

    /** Code completion proposals for an open file. */
    String getCompletionProposals( String fileLocation, int offset, boolean typeIdentifier );

    /** Code hints for an open file. */
    String getContextInformation( String fileLocation, int offset, boolean typeIdentifier );

    /** Code insert proposals for an open file. */
    String proposalInserted( String fileLocation, int proposalkind, int offset );

    /** Auto import proposals for an open file. */
    String getAutoImportProposal( String fileLocation, int offset, int typeIdentifier );

    /** Code completion proposals for the given code. */
    String getCompletionProposals( String fileLocation, String code, int offset, boolean typeIdentifier );

    /** Code hints for the given code. */
    String getContextInformation( String fileLocation, String code, int offset, boolean typeIdentifier );

    /** The fully qualified name at the given offset. */
    String getFullyQualifiedName( String fileLocation, String code, int offset, boolean definition );

    /** The help id at the given offset. */
    String getHelpId( String fileLocation, String code, int offset, boolean definition );

    /** Code insert proposals for the given code. */
    String proposalInserted( String fileLocation, String code, int proposalkind, int offset );

    /** Auto import proposals for the given code. */
    String getAutoImportProposal( String fileLocation, String code, int offset, int typeIdentifier );

    /** Whether braces / brackets are balanced or overbalanced. */
    boolean areBracesBalancedOrOverbalanced( String code );

    /** Every identifier of the project's class path, as CRLF-separated "Kind:owner:name" lines. */
    String getProjectKeywords( String projectLocation, String patchedClassPathStr );
}
