/*
 * Reads the appearanceMigration extension point once into a lazily built singleton, then answers
 * which migrator or view helper applies for a given migration id and diagram. The constructor
 * groups appearance elements by their parent's id into MigrationData. MigrationData keys
 * descriptors by lower-cased file extension and places a descriptor that overrides another ahead
 * of it. A lookup takes the extension of the diagram's resource, walks that list in order and
 * picks the first descriptor that has no enablement expression or whose expression evaluates TRUE
 * against the diagram. Migrator and view helper objects are created on first request and cached in
 * their descriptor, and only getMigrator also requires a preference that defaults to false.
 */
package com.ibm.xtools.notation.compatibility.internal.appearance;

import com.ibm.xtools.emf.core.internal.preferences.IPreferenceConstants;
import com.ibm.xtools.notation.compatibility.Activator;
import com.ibm.xtools.notation.compatibility.internal.resourcehandlers.ViewReplacerResourceHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import org.eclipse.core.expressions.EvaluationContext;
import org.eclipse.core.expressions.EvaluationResult;
import org.eclipse.core.expressions.Expression;
import org.eclipse.core.expressions.ExpressionConverter;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.preferences.DefaultScope;
import org.eclipse.core.runtime.preferences.IScopeContext;
import org.eclipse.core.runtime.preferences.InstanceScope;
import org.eclipse.gmf.runtime.common.core.util.Log;
import org.eclipse.gmf.runtime.notation.Diagram;

/**
 * A class to parse the contents in the extension point "appearanceMigration".
 * 
 */
public class AppearanceMigrationRegistry
{

    /**
     * Extension point id, looked up under this plugin's bundle symbolic name in the constructor.
     */
    private static final String EXT_PT__APPEARANCE_MIGRATION = "appearanceMigration";
    // Extension point elements/attributes
    private static final String ELEM__APPEARANCE = "appearance";
    private static final String ATTR__ID = "id";

    // A collected pile of all extensions
    private Map<String, MigrationData> migrationDataStash;

    /**
     * Built on the first getInstance call and reused afterwards, so the extension registry is read
     * only once.
     */
    private static AppearanceMigrationRegistry INSTANCE;
    
    /**
     * Instance scope is listed before default scope, so a value set in instance scope wins over
     * the default when the preference is read.
     */
    private static IScopeContext[] preferenceContexts = new IScopeContext[] {new InstanceScope(), new DefaultScope()};

    /**
     * Wraps one appearance element: its optional override is parsed at construction, but the
     * migrator and view helper objects are created only when first asked for.
     */
    private class AppearanceMigrationDescriptor
    {
        private static final String ELEM__OVERRIDE = "override";
        private static final String ELEM__ENABLEMENT = "enablement";
        private static final String ATTR__VIEW_HELPER = "viewHelper";
        private static final String ATTR__MIGRATOR = "migrator";

        private IConfigurationElement configElement;
        private IAppearanceMigrator migrator;
        private ViewReplacerResourceHandler.IViewHelper viewHelper;
        /**
         * Set after a failed createExecutableExtension so creation is not retried and the error is
         * logged only once per descriptor; the next flag does the same for the view helper.
         */
        private boolean failedInitializeClass;
        private boolean failedInitializeViewHelperClass;
        /**
         * The element's id, compared with other descriptors' overrideID when ordering a list.
         */
        String id;

        // <override> stuff
        Expression expression = null;
        /**
         * Id of the descriptor this one takes precedence over; null when the element has no
         * override child.
         */
        String overrideID = null;

        AppearanceMigrationDescriptor(IConfigurationElement element)
        {
            configElement = element;
            id = element.getAttribute(ATTR__ID);
            IConfigurationElement[] overrides = element.getChildren(ELEM__OVERRIDE);
            // Only the first override child is used; any further ones are ignored.
            if (overrides.length != 0)
            {
                initOverride(overrides[0]);
            }
        }

        private void initOverride(IConfigurationElement override)
        {
            overrideID = override.getAttribute(ATTR__ID);
            // Look for and parse with PE syntax
            try
            {
                // Only the first enablement child is converted; on a CoreException the expression
                // stays null, so the descriptor then matches any diagram during lookup.
                expression = ExpressionConverter.getDefault().perform(override.getChildren(ELEM__ENABLEMENT)[0]);
            } catch (CoreException e)
            {
                Log.error(Activator.getDefault(), IStatus.ERROR, "AppearanceMigrationRegistry: Failed to parse expression for migration = " + id, e);
            }
        }

        IAppearanceMigrator getMigrator()
        {
            // Creates the migrator once; it stays null when the attribute is absent or creation
            // failed, and callers then receive null.
            if (migrator == null && (!failedInitializeClass) && configElement.getAttribute(ATTR__MIGRATOR) != null)
            {
                try
                {
                    migrator = (IAppearanceMigrator) configElement.createExecutableExtension(ATTR__MIGRATOR);
                } catch (CoreException e)
                {
                    Log.error(Activator.getDefault(), IStatus.ERROR, "AppearanceMigrationRegistry: Failed to initialize Migrator object ", e);
                    failedInitializeClass = true;
                    // Returns null here because the assignment inside the try never completed.
                    return migrator;
                }
            }
            return migrator;
        }

        ViewReplacerResourceHandler.IViewHelper getViewHelper()
        {
            // Same caching as getMigrator: created once, and left null when the attribute is
            // absent or creation failed.
            if (viewHelper == null && (!failedInitializeViewHelperClass) && configElement.getAttribute(ATTR__VIEW_HELPER) != null)
            {
                try
                {
                    viewHelper = (ViewReplacerResourceHandler.IViewHelper) configElement.createExecutableExtension(ATTR__VIEW_HELPER);
                } catch (CoreException e)
                {
                    Log.error(Activator.getDefault(), IStatus.ERROR, "AppearanceMigrationRegistry: Failed to initialize ViewHelper object ", e);
                    failedInitializeViewHelperClass = true;
                    return viewHelper;
                }
            }
            return viewHelper;
        }

    }

    /**
     * Holds all appearance descriptors registered under one migration id, indexed by lower-cased
     * file extension.
     */
    class MigrationData
    {
        String migrationID;
        Map<String, List<AppearanceMigrationDescriptor>> extensionToMigrationDescriptors;
        private static final String ATTR__FILE_EXTENSIONS = "fileExtensions";

        MigrationData(String migrationID)
        {
            super();
            this.migrationID = migrationID;
            extensionToMigrationDescriptors = new HashMap<String, List<AppearanceMigrationDescriptor>>();
        }

        void addDescriptors(IConfigurationElement[] elements)
        {
            for (int i = 0; i < elements.length; i++)
            {
                AppearanceMigrationDescriptor desc = new AppearanceMigrationDescriptor(elements[i]);
                // File extensions are a space-separated list; one descriptor object is shared by
                // every extension it names, so its lazily created objects are built only once.
                StringTokenizer st = new StringTokenizer(elements[i].getAttribute(ATTR__FILE_EXTENSIONS), " ");
                while (st.hasMoreTokens())
                {
                    // Lower-cased so a diagram file's extension matches regardless of case.
                    String fileextension = st.nextToken().toLowerCase();
                    addDescriptor(desc, fileextension);
                }
            }
        }

        /**
         * This method add a descriptor ref to the extensionToMigrationDescriptors
         * 
         * @param desc
         * @param fileextension
         */
        private void addDescriptor(AppearanceMigrationDescriptor desc, String fileextension)
        {
            List<AppearanceMigrationDescriptor> descList = extensionToMigrationDescriptors.get(fileextension);
            if (descList == null)
            {
                descList = new ArrayList<AppearanceMigrationDescriptor>();
                extensionToMigrationDescriptors.put(fileextension, descList);
            }
            // Example: if B overrides A and A sits at index 0, B is inserted at 0 ahead of A. If A
            // also overrides B, B is appended instead, so registration order decides. B is also
            // appended when A is not yet in the list.
            if (desc.overrideID != null)
            {
                for (int i = 0; i < descList.size(); i++)
                {
                    AppearanceMigrationDescriptor descriptorFromList = descList.get(i);
                    if (desc.overrideID.equals(descriptorFromList.id))
                    {
                        // Check if reverse override exists
                        if (!desc.id.equals(descriptorFromList.overrideID))
                        {
                            // Inserting at i pushes the overridden descriptor and everything after
                            // it down one place.
                            descList.add(i, desc);
                            return;
                        }
                    }
                }
            }
            descList.add(desc);

        }

        /**
         * Returns the first matching descriptor's migrator even if that is null; the search does
         * not continue past a match.
         */
        IAppearanceMigrator getMigrator(Diagram diagram)
        {
            // Call the migrator according to the file extension of the diagram
            if (diagram != null && diagram.eResource() != null)
            {
                // fileExtension is null for a URI without an extension, and the lookup then finds
                // nothing, because every registered key is a token.
                String fileextension = diagram.eResource().getURI().fileExtension();
                // Get the list of descriptors by file extension, in lower case as they are registered.
                List<AppearanceMigrationDescriptor> descList = extensionToMigrationDescriptors.get(fileextension != null
                        ? fileextension.toLowerCase() : null);
                // Check if descriptor list exists (for that file extension)
                if (descList != null)
                {
                    for (AppearanceMigrationDescriptor desc : descList)
                    {
                        try
                        {
                            // If there is no expression in descriptor, choose this
                            // descriptor in list
                            if (desc.expression == null)
                            {
                                return desc.getMigrator();
                            } else
                            // Evaluate the expression against the diagram
                            {
                                // The context has no parent and the diagram as its default
                                // variable, so enablement tests run against the diagram.
                                EvaluationResult result = desc.expression.evaluate(new EvaluationContext(null, diagram));
                                if (result == EvaluationResult.TRUE)
                                {
                                    return desc.getMigrator();
                                }
                            }
                        } catch (CoreException e)
                        {
                            // A failing evaluation is logged and counted as no match, and the loop
                            // moves on to the next descriptor.
                            Log.error(Activator.getDefault(), IStatus.ERROR, "AppearanceMigrationRegistry: Expression evaluation has thrown an exception",
                                    e);
                        }
                    }
                }
            }
            return null;
        }

        /**
         * Uses the same selection as getMigrator(Diagram) but returns the chosen descriptor's view
         * helper.
         */
        ViewReplacerResourceHandler.IViewHelper getViewHelper(Diagram diagram)
        {
            // Get the view helper according to the file extension of the diagram
            if (diagram != null && diagram.eResource() != null)
            {
                String fileextension = diagram.eResource().getURI().fileExtension();
                // Get the list of descriptors by file extension, in lower case as they are registered.
                List<AppearanceMigrationDescriptor> descList = extensionToMigrationDescriptors.get(fileextension != null
                        ? fileextension.toLowerCase() : null);
                // Check if descriptor list exists (for that file extension)
                if (descList != null)
                {
                    for (AppearanceMigrationDescriptor desc : descList)
                    {
                        try
                        {
                            // If there is no expression in descriptor, choose this
                            // descriptor in list
                            if (desc.expression == null)
                            {
                                return desc.getViewHelper();
                            } else
                            // Evaluate the expression against the diagram
                            {
                                EvaluationResult result = desc.expression.evaluate(new EvaluationContext(null, diagram));
                                if (result == EvaluationResult.TRUE)
                                {
                                    return desc.getViewHelper();
                                }
                            }
                        } catch (CoreException e)
                        {
                            Log.error(Activator.getDefault(), IStatus.ERROR, "AppearanceMigrationRegistry: Expression evaluation has thrown an exception",
                                    e);
                        }
                    }
                }
            }
            return null;
        }
    }

    // Private constructor
    private AppearanceMigrationRegistry()
    {
        // Get the extension element
        IConfigurationElement[] elements = Platform.getExtensionRegistry().getConfigurationElementsFor(Activator.getDefault().getBundle().getSymbolicName(),
                EXT_PT__APPEARANCE_MIGRATION);

        // With no extensions the stash stays null, and both public getters then return null.
        if (elements.length > 0)
        {
            migrationDataStash = new HashMap<String, MigrationData>();
            for (int i = 0; i < elements.length; i++)
            {
                String ID = elements[i].getAttribute(ATTR__ID);
                MigrationData data = migrationDataStash.get(ID);
                IConfigurationElement[] appearanceElements = elements[i].getChildren(ELEM__APPEARANCE);
                // Several extensions may share an id; their appearance elements are merged into
                // one MigrationData in the order the registry returns them.
                if (data == null)
                {
                    data = new MigrationData(ID);
                    migrationDataStash.put(ID, data);
                }

                data.addDescriptors(appearanceElements);

            }

        }
    }

    /**
     * Lazily creates the singleton on the first call, which is when the extension point is read.
     */
    public final static AppearanceMigrationRegistry getInstance()
    {
        if (INSTANCE == null)
        {
            INSTANCE = new AppearanceMigrationRegistry();
        }
        return INSTANCE;
    }

    public final IAppearanceMigrator getMigrator(String migrationID, Diagram diagram)
    {
    	// Reads the boolean from instance scope, then default scope, under the preferences
    	// qualifier; if it is unset it is false, and no migrator is returned for any id.
    	boolean isAppearanceMigrationEnabled = Platform.getPreferencesService().getBoolean(
    			IPreferenceConstants.PREFRENCES_QUALIFIER, "Modeling.apperanceMigration", false, preferenceContexts);
    	if(isAppearanceMigrationEnabled) {
    		MigrationData data = migrationDataStash != null ? migrationDataStash.get(migrationID) : null;
    		return data != null ? data.getMigrator(diagram) : null;
    	}
    	return null;
    }

    /**
     * Unlike getMigrator, this lookup does not check the migration preference.
     */
    public final ViewReplacerResourceHandler.IViewHelper getViewHelper(String migrationID, Diagram diagram)
    {
        MigrationData data = migrationDataStash != null ? migrationDataStash.get(migrationID) : null;
        return data != null ? data.getViewHelper(diagram) : null;
    }
}
