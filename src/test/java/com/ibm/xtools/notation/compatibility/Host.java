package com.ibm.xtools.notation.compatibility;

import com.ibm.xtools.notation.compatibility.example.ExampleViewHelper;
import com.ibm.xtools.notation.compatibility.example.Start;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.ResourceSet;
import org.eclipse.emf.ecore.xmi.XMLResource;
import org.eclipse.emf.transaction.TransactionalEditingDomain;
import org.eclipse.emf.transaction.impl.InternalTransactionalEditingDomain;
import org.eclipse.emf.transaction.util.TransactionUtil;
import org.eclipse.emf.workspace.AbstractEMFOperation;
import org.eclipse.gmf.runtime.notation.View;

/**
 * Loads files as the host does, through the example's start code.
 */
public final class Host {

	public static final String SAMPLE = "src/example/resources/sample.notation"; //$NON-NLS-1$

	public static final String SAMPLE_102 = "src/example/resources/sample102.notation"; //$NON-NLS-1$

	/** The options of the host's own unprotected, silent transaction. */
	public static final Map<String, Object> SILENT = Map.of("unprotected", Boolean.TRUE, "silent", Boolean.TRUE, //$NON-NLS-1$ //$NON-NLS-2$
		"no_triggers", Boolean.TRUE); //$NON-NLS-1$

	/**
	 * Loads the file into a new editing domain's resource set with the named handler and the
	 * migration options given as key, value, key, value...
	 */
	public static XMLResource load(String handler, String path, Object... migrationOptions) throws Exception {
		return load(createEditingDomain().getResourceSet(), Start.createHandler(handler), path, migrationOptions);
	}

	/**
	 * Loads the file as {@link #load(String, String, Object...)} does, inside a write transaction
	 * of the host's with the options {@link #SILENT}.
	 */
	public static XMLResource loadInSilentTransaction(String handler, String path, Object... migrationOptions)
			throws Exception {
		TransactionalEditingDomain domain = createEditingDomain();
		List<XMLResource> loaded = new ArrayList<XMLResource>();
		new AbstractEMFOperation(domain, "", SILENT) { //$NON-NLS-1$

			protected IStatus doExecute(IProgressMonitor monitor, IAdaptable info) throws ExecutionException {
				try {
					loaded.add(load(domain.getResourceSet(), Start.createHandler(handler), path, migrationOptions));
				} catch (Exception e) {
					throw new ExecutionException("load failed", e); //$NON-NLS-1$
				}
				return Status.OK_STATUS;
			}
		}.execute(null, null);
		return loaded.get(0);
	}

	private static XMLResource load(ResourceSet resourceSet, XMLResource.ResourceHandler handler, String path,
			Object... migrationOptions) throws Exception {
		Map<Object, Object> options = new HashMap<Object, Object>();
		for (int i = 0; i < migrationOptions.length; i += 2) {
			options.put(migrationOptions[i], migrationOptions[i + 1]);
		}
		return Start.load(resourceSet, new File(path), handler, options);
	}

	private static TransactionalEditingDomain createEditingDomain() throws Exception {
		Start.startRuntime();
		return Start.createEditingDomain();
	}

	/**
	 * The example's view helper, recording the options of the transaction under way each time
	 * it creates a view inside a resource.
	 */
	public static class TransactionRecorder extends ExampleViewHelper {

		public final List<Map<?, ?>> options = new ArrayList<Map<?, ?>>();

		public View createView(View oldView) {
			record(oldView.eResource());
			return super.createView(oldView);
		}

		public View createView(Class<? extends View> clazz, View container, IAdaptable semanticAdapter, String viewHint) {
			record(container != null ? container.eResource() : null);
			return super.createView(clazz, container, semanticAdapter, viewHint);
		}

		private void record(Resource resource) {
			if (resource != null) {
				options.add(((InternalTransactionalEditingDomain) TransactionUtil.getEditingDomain(resource))
					.getActiveTransaction().getOptions());
			}
		}
	}
}
