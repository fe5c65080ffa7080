package com.adobe.flash.codemodel.host;

import com.adobe.flash.services.IRegistrarService;

import java.util.HashMap;
import java.util.Map;

import org.apache.felix.framework.Felix;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleException;
import org.osgi.framework.ServiceReference;

/**
 * Hosts an embedded Felix OSGi framework, installs the code model bundles into it and forwards
 * every request to the IRegistrarService they register. Each forwarding method returns false or
 * null when the service is not registered or the call throws, so callers cannot tell that apart
 * from a negative answer.
 */
public class CMApplication {

    private Felix fFelix;

    private static CMApplication fInstance = null;
	private boolean fIsDebug;
	
	public CMApplication() {

		// Every construction replaces the shared instance, so getApplication returns whichever
		// instance was built last.
		fInstance = this;
	}
	
	public static CMApplication getApplication() {
		
		if (fInstance == null) {
		
			fInstance = new CMApplication();
		}
		return fInstance;
	}

    public void setDebugMode( boolean isDebug ) {
    	fIsDebug = isDebug;
    	
    }
    
    /**
     * Any BundleException during startup triggers exactly one retry. The retry cleans the bundle
     * storage, which throws away bundles cached from an earlier run.
     */
    public boolean start( String workspace, String bundleRoot, String bundleStorage, int fileCap ) {
        boolean isOK = startFelix( workspace, bundleRoot, bundleStorage, fileCap );
        if (!isOK && fFelix != null) {
        	// retry once in debug mode, which also cleans the bundle storage
        	stop();
        	// Debug mode stays on after the retry, so later startFelix calls also log at debug
        	// level and clean storage.
        	setDebugMode(true);
    		isOK = startFelix( workspace, bundleRoot, bundleStorage, fileCap );
        }
        return isOK;
    }

    /**
     * Returns false only for a BundleException; any other exception thrown here reaches the caller
     * of start. fFelix is replaced on every call, even when startup fails.
     */
    private boolean startFelix( String workspace, String bundleRoot, String bundleStorage, int fileCap ) {
        Map<String, String> configMap = new HashMap<String, String>();
        if (fIsDebug) {
        	// Felix log level 4 is debug, the most verbose level.
        	configMap.put("felix.log.level", "4");
        	// "onFirstInit" is the OSGi value that empties the storage area the first time the
        	// framework initializes.
        	configMap.put("org.osgi.framework.storage.clean", "onFirstInit" );
        }

        // With a null bundleStorage, Felix chooses its own default storage location.
        if (bundleStorage != null) {
        	configMap.put("org.osgi.framework.storage", bundleStorage );
        }

        // The system bundle exports these host packages, so the bundles and this class share one
        // IRegistrarService type. Without that, the cast in getRegistrarService would fail. This
        // property replaces the framework's default export list rather than adding to it.
        configMap.put("org.osgi.framework.system.packages", 
                      "javax.xml.namespace"
                	+ ";com.adobe.flash.commands"
                	+ ";org.xml.sax.helpers"
                	+ ";org.xml.sax"
                	+ ";com.adobe.flash.services"
                	+ ";org.osgi.framework"
                	+ ";javax.xml.namespace"
                );

        fFelix = new Felix(configMap);        
        try {
            // The bundle context is read only after start, once the framework is running.
            fFelix.start();

            BundleContext ctx = fFelix.getBundleContext();

            // bundleRoot must end with a separator, because "plugins/" is appended directly. For
            // example, "/cm/" gives "file:/cm/plugins/...". Bundles are installed and started in
            // this order, and a failure in one skips all later ones.
            Bundle b = ctx.installBundle("file:" + bundleRoot + "plugins/com.adobe.flash.codemodel.runtime_1.0.0.jar");
            b.start();
            
            b = ctx.installBundle("file:" + bundleRoot + "plugins/com.adobe.flash.codemodel.osgi_1.0.0.jar");
            b.start();
            
            b = ctx.installBundle("file:" + bundleRoot + "plugins/com.adobe.flash.codemodel.core_1.0.0.jar");
            b.start();

            b = ctx.installBundle("file:" + bundleRoot + "plugins/com.adobe.flash.codemodel.authoring_1.0.0.jar");
            b.start();

            // These calls run only after the bundles have started, since the registrar service
            // exists only then. If it is not registered yet, both calls do nothing.
            initWorkspaceLocation( workspace );
            setFileCap( fileCap );
            return true;
        } catch (BundleException e) {
            e.printStackTrace();
        }
        return false;
    }
    
    /**
     * Waits until the framework has stopped, so that a following start can lock and clean the same
     * bundle storage. Returns false if stopping throws a BundleException or the wait is interrupted.
     */
    public boolean stop() {
        try {
			fFelix.stop();
			fFelix.waitForStop(0);
			return true;
		} catch (BundleException e) {
		} catch (InterruptedException e) {
		}
		return false;
    }
    
    /**
     * Initialize the workspace location
     * @param rootDir Root dir of the workspace
     */
    private void initWorkspaceLocation( String rootDir ) {
        try {
	    	IRegistrarService registrar = getRegistrarService();
	    	if (null != registrar) {
	      		registrar.initWorkspaceLocation( rootDir );
	      	}
        } catch (Exception e) {
        	e.printStackTrace();
        }
    }
    
    /**
     * Set the file cap of the code model
     * @param fileCap File cap to set
     */
    public void setFileCap( int fileCap ) {
        try {
	    	IRegistrarService registrar = getRegistrarService();
	    	if (null != registrar) {
	      		registrar.setFileCap( fileCap );
	      	}
        } catch (Exception e) {
        	e.printStackTrace();
        }
    }

	/**
	 * Load the associate project at the specified location without
	 * forcing a reload.
	 * 
	 * @param location
	 * @param patchedClassPath
	 * @return boolean
	 */
	public boolean loadProject( String location, String patchedClassPath ) {
		
		try {
			boolean result = false;
			IRegistrarService registrar = getRegistrarService();
			if (null != registrar) {
			
				result = registrar.loadProject(location, patchedClassPath, false);
			}			
			return result;

		} catch (Exception e) {

			e.printStackTrace();
		}
		return false;
	}
	
	/**
	 * Load the associate project at the specified location, optionally
	 * forcing a reload.
	 * 
	 * @param location
	 * @param patchedClassPath
	 * @param forceReload
	 * @return boolean
	 */
	public boolean loadProject( String location, String patchedClassPath, boolean forceReload ) {
		
		try {
			boolean result = false;
			IRegistrarService registrar = getRegistrarService();
			if (null != registrar) {
			
				result = registrar.loadProject( location, patchedClassPath, forceReload );
			}			
			return result;

		} catch (Exception e) {

			e.printStackTrace();
		}
		return false;	
	}
	
	/**
	 * Returns false when the service is absent or the call throws, the same value as a registrar
	 * "false".
	 */
	public boolean projectChanged( String location, String patchedClassPath ) {
		
		try {
			boolean result = false;
			IRegistrarService registrar = getRegistrarService();
			if (null != registrar) {
			
				result = registrar.projectChanged( location, patchedClassPath );
			}			
			return result;

		} catch (Exception e) {

			e.printStackTrace();
		}
		return false;	
	}
	
	/**
	 * Delete information about the associate project at the specified location.
	 * 
	 * @param location
	 * @return boolean
	 */
	public boolean deleteProject( String location ) {
		
		try {
			boolean result = false;
			IRegistrarService registrar = getRegistrarService();
			if (null != registrar) {
				
				result = registrar.deleteProject(location);
			}			
			return result;

		} catch (Exception e) {

			e.printStackTrace();
		}
		return false;	
	}
	
	/**
	 * Unload information about the associate project at the specified location.
	 * 
	 * @param location
	 * @return boolean
	 */
	public boolean unloadProject( String location ) {
		
		try {
			boolean result = false;
			IRegistrarService registrar = getRegistrarService();
			if (null != registrar) {
				
				result = registrar.unloadProject(location);
			}			
			return result;

		} catch (Exception e) {

			e.printStackTrace();
		}
		return false;	
	}
	
	/**
	 * Add a new file to the associated project
	 * 
	 * @param projectLocation
	 * @param fileLocation
	 * @param frameLabels
	 * @return boolean 
	 */
	public boolean openFileInProject( String projectLocation, String fileLocation, boolean frameLabels ) {
		
		try {
			boolean result = false;
			IRegistrarService registrar = getRegistrarService();
			if (null != registrar) {
			
				result = registrar.openFileInProject(projectLocation, fileLocation, frameLabels);
			}			
			return result;

		} catch (Exception e) {

			e.printStackTrace();
		}
		return false;
	}
	
	/**
	 * Open a file from a disk file location
	 * 
	 * @param fileLocation
	 * @return boolean 
	 */
	public boolean openFile( String fileLocation ) {
		
		try {
			boolean result = false;
			IRegistrarService registrar = getRegistrarService();
			if (null != registrar) {
			
				result = registrar.openFile(fileLocation);
			}			
			return result;

		} catch (Exception e) {

			e.printStackTrace();
		}
		return false;
	}
	
	/**
	 * Close the given file
	 * 
	 * @param fileLocation
	 * @return boolean
	 */
	public boolean closeFile( String fileLocation ) {
		
		try {
			boolean result = false;
			IRegistrarService registrar = getRegistrarService();
			if (null != registrar) {
			
				result = registrar.closeFile(fileLocation);
			}			
			return result;

		} catch (Exception e) {

			e.printStackTrace();
		}
		return false;
	}
	
	/**
	 * Let the code model know that a change occurred on disk
	 * 
	 * @param fileLocation
	 * @return boolean 
	 */
	public boolean diskFileChanged( String fileLocation ) {
		
		try {
			boolean result = false;
			IRegistrarService registrar = getRegistrarService();
			if (null != registrar) {
			
				result = registrar.diskFileChanged(fileLocation);
			}			
			return result;

		} catch (Exception e) {

			e.printStackTrace();
		}
		return false;
	}
	
	/**
	 * Let the code model know that the contents of an open file changed
	 * 
	 * @param fileLocation
	 * @param code
	 * @return boolean 
	 */
	public boolean openFileChanged( String fileLocation, String code ) {
		
		try {
			boolean result = false;
			IRegistrarService registrar = getRegistrarService();
			if (null != registrar) {
			
				result = registrar.openFileChanged(fileLocation, code);
			}			
			return result;

		} catch (Exception e) {

			e.printStackTrace();
		}
		return false;
	}
	
	// Code Completion and Code Hinting services
	
	/**
	 * Fetch code completion proposals
	 * 
	 * @param fileLocation
	 * @param offset
	 * @param typeIdentifier
	 * @return byte[]
	 */
	public byte[] getCompletionProposals( String fileLocation, int offset, boolean typeIdentifier ) {
		
		try {
			byte[] result = null;
			IRegistrarService registrar = getRegistrarService();
			if (null != registrar) {
			
				String response = registrar.getCompletionProposals(fileLocation, offset, typeIdentifier);
				result = response.getBytes("UTF-8");
			}			
			return result;

		} catch (Exception e) {

			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Fetch code hints 
	 * 
	 * @param fileLocation
	 * @param offset
	 * @param typeIdentifier
	 * @return byte[]
	 */
	public byte[] getContextInformation( String fileLocation, int offset, boolean typeIdentifier ) {
		
		try {
			byte[] result = null;
			IRegistrarService registrar = getRegistrarService();
			if (null != registrar) {
			
				String response = registrar.getContextInformation(fileLocation, offset, typeIdentifier);
				result = response.getBytes("UTF-8");
			}			
			return result;

		} catch (Exception e) {

			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Fetch code insert proposals
	 * 
	 * @param fileLocation
	 * @param proposalkind
	 * @param offset
	 * @return byte[]
	 */
	public byte[] proposalInserted( String fileLocation, int proposalkind, int offset ) {
		
		try {
			byte[] result = null;
			IRegistrarService registrar = getRegistrarService();
			if (null != registrar) {
			
				String response = registrar.proposalInserted(fileLocation, proposalkind, offset);
				result = response.getBytes("UTF-8");
			}			
			return result;

		} catch (Exception e) {

			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Fetch auto import proposals
	 * 
	 * @param fileLocation
	 * @param offset
	 * @param typeIdentifier
	 * @return byte[]
	 */
	public byte[] getAutoImportProposal( String fileLocation, int offset, int typeIdentifier ) {
		
		try {
			byte[] result = null;
			IRegistrarService registrar = getRegistrarService();
			if (null != registrar) {
			
				String response = registrar.getAutoImportProposal(fileLocation, offset, typeIdentifier);
				result = response.getBytes("UTF-8");
			}			
			return result;

		} catch (Exception e) {

			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Fetch code intellisense proposals
	 * 
	 * @param fileLocation
	 * @param code
	 * @param offset
	 * @param typeIdentifier
	 * @return byte[]
	 */
	public byte[] getCompletionProposals( String fileLocation, String code, int offset, boolean typeIdentifier ) {
		
		try {
			byte[] result = null;
			IRegistrarService registrar = getRegistrarService();
			if (null != registrar) {
			
				String response = registrar.getCompletionProposals(fileLocation, code, offset, typeIdentifier);
				result = response.getBytes("UTF-8");
			}			
			return result;

		} catch (Exception e) {

			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Fetch code hints 
	 * 
	 * @param fileLocation
	 * @param code
	 * @param offset
	 * @param typeIdentifier
	 * @return byte[]
	 */
	public byte[] getContextInformation( String fileLocation, String code, int offset, boolean typeIdentifier ) {
		
		try {
			byte[] result = null;
			IRegistrarService registrar = getRegistrarService();
			if (null != registrar) {
			
				String response = registrar.getContextInformation(fileLocation, code, offset, typeIdentifier);
				result = response.getBytes("UTF-8");
			}			
			return result;

		} catch (Exception e) {

			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Fetch the fully qualified name at the given offset
	 * 
	 * @param fileLocation
	 * @param code
	 * @param offset
	 * @param definition
	 * @return byte[]
	 */
	public byte[] getFullyQualifiedName( String fileLocation, String code, int offset, boolean definition ) {
		
		try {
			byte[] result = null;
			IRegistrarService registrar = getRegistrarService();
			if (null != registrar) {
			
				String response = registrar.getFullyQualifiedName(fileLocation, code, offset, definition);
				result = response.getBytes("UTF-8");
			}			
			return result;

		} catch (Exception e) {

			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Fetch the help id at the given offset
	 * 
	 * @param fileLocation
	 * @param code
	 * @param offset
	 * @param definition
	 * @return byte[]
	 */
	public byte[] getHelpId( String fileLocation, String code, int offset, boolean definition ) {
		
		try {
			byte[] result = null;
			IRegistrarService registrar = getRegistrarService();
			if (null != registrar) {
			
				String response = registrar.getHelpId(fileLocation, code, offset, definition);
				result = response.getBytes("UTF-8");
			}			
			return result;

		} catch (Exception e) {

			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Fetch code insert proposals
	 * 
	 * @param fileLocation
	 * @param code
	 * @param proposalkind
	 * @param offset
	 * @return byte[]
	 */
	public byte[] proposalInserted( String fileLocation, String code, int proposalkind, int offset ) {
		
		try {
			byte[] result = null;
			IRegistrarService registrar = getRegistrarService();
			if (null != registrar) {
			
				String response = registrar.proposalInserted(fileLocation, code, proposalkind, offset);
				result = response.getBytes("UTF-8");
			}			
			return result;

		} catch (Exception e) {

			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Fetch auto import proposals
	 * 
	 * @param fileLocation
	 * @param code
	 * @param offset
	 * @param typeIdentifier
	 * @return byte[]
	 */
	public byte[] getAutoImportProposal( String fileLocation, String code, int offset, int typeIdentifier ) {
		
		try {
			byte[] result = null;
			IRegistrarService registrar = getRegistrarService();
			if (null != registrar) {
			
				String response = registrar.getAutoImportProposal(fileLocation, code, offset, typeIdentifier);
				result = response.getBytes("UTF-8");
			}			
			return result;

		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Check if braces / brackets are balanced or overbalanced
	 * 
	 * @param code
	 * @return boolean
	 */
	public boolean areBracesBalanced( String code ) {
		
		try {
			boolean result = false;
			IRegistrarService registrar = getRegistrarService();
			if (null != registrar) {
			
				result = registrar.areBracesBalancedOrOverbalanced( code );
			}			
			return result;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}
	
	/**
	 * Main decodes the bytes returned here as CRLF-separated "Kind:owner:name" lines.
	 */
	public byte[] getProjectKeywords( String projectLocation, String patchedClassPathStr ) {
		try {
			byte[] result = null;
			IRegistrarService registrar = getRegistrarService();
			if (null != registrar) {
			
				String response = registrar.getProjectKeywords( projectLocation, patchedClassPathStr );
				result = response.getBytes("UTF-8");
			}			
			return result;

		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

    /**
     * Get the service
     * @return the registrar service, or null if it is not registered
     */
    private IRegistrarService getRegistrarService() {
    	
    	// The service is looked up on every call rather than cached, so a re-registered service is
    	// picked up. Calling this before start fails inside the caller's try, and that caller then
    	// returns false or null.
    	ServiceReference svcRef = fFelix.getBundleContext().getServiceReference(IRegistrarService.class.getName());
        if (null != svcRef) {

	    	return (IRegistrarService) fFelix.getBundleContext().getService(svcRef);
        }
        return null;
    }

}
