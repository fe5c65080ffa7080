/*
 * Stand-in for the code model bundles, which can't be had: it registers a text-level
 * IRegistrarService so that CMApplication's calls are answered. No real parser, no type inference.
 */
package codemodel.stub;

import com.adobe.flash.services.IRegistrarService;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

/**
 * Registers the stand-in registrar service when the authoring bundle starts.
 */
public class Activator implements BundleActivator {

    public void start(BundleContext context) {
        context.registerService(IRegistrarService.class.getName(), new RegistrarStub(), null);
    }

    public void stop(BundleContext context) {
    }
}
