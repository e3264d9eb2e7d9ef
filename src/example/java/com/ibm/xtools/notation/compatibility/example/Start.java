package com.ibm.xtools.notation.compatibility.example;

import com.ibm.xtools.emf.core.internal.preferences.IPreferenceConstants;
import com.ibm.xtools.notation.compatibility.internal.resourcehandlers.GMFNotation100ResourceHandler;
import com.ibm.xtools.notation.compatibility.internal.resourcehandlers.GMFNotation101ResourceHandler;
import com.ibm.xtools.notation.compatibility.internal.resourcehandlers.GMFNotation102ResourceHandler;
import com.ibm.xtools.notation.compatibility.internal.resourcehandlers.NotationResourceHandler;
import com.ibm.xtools.notation.compatibility.internal.resourcehandlers.ViewReplacerResourceHandler;
import com.ibm.xtools.rmp.ui.diagram.notation.rmpnotation.RmpnotationPackage;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.felix.atomos.Atomos;
import org.eclipse.core.runtime.preferences.InstanceScope;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.ResourceSet;
import org.eclipse.emf.ecore.util.ECrossReferenceAdapter;
import org.eclipse.emf.ecore.xmi.XMLResource;
import org.eclipse.emf.ecore.xmi.impl.XMIResourceFactoryImpl;
import org.eclipse.emf.transaction.TransactionalEditingDomain;
import org.eclipse.gmf.runtime.notation.NotationPackage;
import org.osgi.framework.Bundle;
import org.osgi.framework.Constants;
import org.osgi.framework.launch.Framework;
import org.osgi.framework.wiring.FrameworkWiring;

/**
 * The host's part: starts the Eclipse runtime in-process with the plug-in and this example's
 * client bundle, loads a diagram file with one of the plug-in's resource handlers, prints the
 * load's warnings and saves the file to standard output through the same handler.
 * <p>
 * Arguments: <code>handler file [--appearance] [--helper] [--decorations]</code>, the handler
 * being one of <code>gmf100 gmf101 gmf102 replace notation notation-internal</code>.
 * </p>
 */
public class Start {

	/** The key under which the host hands the handlers their migration options. */
	public static final String MIGRATION_OPTIONS = "DELEGATING_RESOURCE_MIGRATION_OPTIONS"; //$NON-NLS-1$

	private static Framework framework;

	public static void main(String[] args) {
		List<String> flags = Arrays.asList(args).subList(Math.min(2, args.length), args.length);
		if (args.length < 2 || !flags.stream().allMatch(f -> f.matches("--(appearance|helper|decorations)"))) { //$NON-NLS-1$
			System.err.println("usage: Start gmf100|gmf101|gmf102|replace|notation|notation-internal FILE [--appearance] [--helper] [--decorations]"); //$NON-NLS-1$
			System.exit(2);
		}
		// the framework's threads would keep the JVM alive, so it ends here either way
		try {
			run(createHandler(args[0]), new File(args[1]), flags);
		} catch (Exception e) {
			e.printStackTrace();
			System.exit(1);
		}
		System.exit(0);
	}

	private static void run(XMLResource.ResourceHandler handler, File file, List<String> flags) throws Exception {
		startRuntime();
		setAppearanceMigration(flags.contains("--appearance")); //$NON-NLS-1$
		Map<Object, Object> migrationOptions = new HashMap<Object, Object>();
		boolean gmf102 = handler instanceof GMFNotation102ResourceHandler;
		if (flags.contains("--helper")) { //$NON-NLS-1$
			migrationOptions.put(gmf102 ? GMFNotation102ResourceHandler.OPTION__VIEW_CREATOR_HELPER
				: ViewReplacerResourceHandler.OPTION__VIEW_HELPER, new ExampleViewHelper());
		}
		if (flags.contains("--decorations")) { //$NON-NLS-1$
			migrationOptions.put(gmf102 ? GMFNotation102ResourceHandler.OPTION__ADD_MISSING_DECORATION_VIEWS
				: ViewReplacerResourceHandler.OPTION__MIGRATE_DECORATION_VIEWS_WITH_PRIMARY, Boolean.TRUE);
		}
		XMLResource resource = load(createEditingDomain().getResourceSet(), file, handler, migrationOptions);
		for (Resource.Diagnostic warning : resource.getWarnings()) {
			System.err.println("warning: " + warning.getMessage()); //$NON-NLS-1$
		}
		resource.save(System.out, saveOptions(handler));
		System.out.flush();
	}

	/**
	 * Starts the OSGi framework once, with every bundle on the class path, and initialises the
	 * notation package and the stand-in packages.
	 */
	public static synchronized void startRuntime() throws Exception {
		if (framework != null) {
			return;
		}
		Path area = Files.createTempDirectory("notation-compatibility"); //$NON-NLS-1$
		Map<String, String> config = new HashMap<String, String>();
		config.put(Constants.FRAMEWORK_STORAGE, area.resolve("storage").toString()); //$NON-NLS-1$
		config.put(Constants.FRAMEWORK_STORAGE_CLEAN, Constants.FRAMEWORK_STORAGE_CLEAN_ONFIRSTINIT);
		config.put("osgi.instance.area", area.resolve("instance").toUri().toString()); //$NON-NLS-1$ //$NON-NLS-2$
		framework = Atomos.newAtomos().newFramework(config);
		framework.start();
		framework.adapt(FrameworkWiring.class).resolveBundles(null);
		for (Bundle bundle : framework.getBundleContext().getBundles()) {
			if (bundle.getState() == Bundle.RESOLVED && bundle.getHeaders().get(Constants.FRAGMENT_HOST) == null) {
				bundle.start();
			}
		}
		NotationPackage.eINSTANCE.eClass();
		RmpnotationPackage.eINSTANCE.eClass();
		ExampleNotationPackage.eINSTANCE.eClass();
	}

	/**
	 * Sets the preference that turns the appearance migrators on, in instance scope.
	 */
	public static void setAppearanceMigration(boolean enabled) {
		InstanceScope.INSTANCE.getNode(IPreferenceConstants.PREFRENCES_QUALIFIER).putBoolean(
			"Modeling.apperanceMigration", enabled); //$NON-NLS-1$
	}

	/**
	 * Returns the handler of the given name.
	 */
	public static XMLResource.ResourceHandler createHandler(String name) {
		switch (name) {
			case "gmf100": //$NON-NLS-1$
				return new GMFNotation100ResourceHandler();
			case "gmf101": //$NON-NLS-1$
				return new GMFNotation101ResourceHandler();
			case "gmf102": //$NON-NLS-1$
				return new GMFNotation102ResourceHandler();
			case "replace": //$NON-NLS-1$
				return new ViewReplacerResourceHandler();
			case "notation": //$NON-NLS-1$
				return new com.ibm.xtools.notation.compatibility.util.NotationResourceHandler();
			case "notation-internal": //$NON-NLS-1$
				return new NotationResourceHandler();
			default:
				throw new IllegalArgumentException("unknown handler: " + name); //$NON-NLS-1$
		}
	}

	/**
	 * Creates an editing domain whose resource set has a cross-reference adapter and reads any
	 * file as XMI.
	 */
	public static TransactionalEditingDomain createEditingDomain() {
		TransactionalEditingDomain domain = TransactionalEditingDomain.Factory.INSTANCE.createEditingDomain();
		ResourceSet resourceSet = domain.getResourceSet();
		resourceSet.eAdapters().add(new ECrossReferenceAdapter());
		resourceSet.getResourceFactoryRegistry().getExtensionToFactoryMap().put(Resource.Factory.Registry.DEFAULT_EXTENSION,
			new XMIResourceFactoryImpl());
		return domain;
	}

	/**
	 * Loads the file into the resource set with the handler, the handler's migration options
	 * under {@link #MIGRATION_OPTIONS}, and unknown features recorded.
	 */
	public static XMLResource load(ResourceSet resourceSet, File file, XMLResource.ResourceHandler handler,
			Map<Object, Object> migrationOptions) throws Exception {
		XMLResource resource = (XMLResource) resourceSet.createResource(URI.createFileURI(file.getAbsolutePath()));
		Map<Object, Object> options = new HashMap<Object, Object>();
		options.put(XMLResource.OPTION_RECORD_UNKNOWN_FEATURE, Boolean.TRUE);
		options.put(XMLResource.OPTION_RESOURCE_HANDLER, handler);
		options.put(MIGRATION_OPTIONS, migrationOptions);
		resource.load(options);
		return resource;
	}

	/**
	 * Returns the options that save a resource through the handler.
	 */
	public static Map<Object, Object> saveOptions(XMLResource.ResourceHandler handler) {
		Map<Object, Object> options = new HashMap<Object, Object>();
		options.put(XMLResource.OPTION_RESOURCE_HANDLER, handler);
		return options;
	}
}
