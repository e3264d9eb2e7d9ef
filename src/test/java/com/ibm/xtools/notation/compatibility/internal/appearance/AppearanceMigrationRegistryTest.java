/*
 * Checks how the appearance migration registry picks contributions by migration name, file
 * extension and diagram type, and that it returns migrators only while the preference is true. The
 * runtime is started once before the tests so that the registry can see the example bundle's
 * contributions. Every lookup uses a fresh diagram in a resource with no resource set, whose URI
 * carries the file extension.
 */
package com.ibm.xtools.notation.compatibility.internal.appearance;

import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.xtools.notation.compatibility.example.ExampleAppearanceMigrator;
import com.ibm.xtools.notation.compatibility.example.ExampleViewHelper;
import com.ibm.xtools.notation.compatibility.example.Start;

import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.xmi.impl.XMIResourceImpl;
import org.eclipse.gmf.runtime.notation.Diagram;
import org.eclipse.gmf.runtime.notation.NotationFactory;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class AppearanceMigrationRegistryTest {

	/**
	 * The migration name the example contributions are registered under; any other name, such as
	 * "other", gets nothing.
	 */
	private static final String MIGRATION = "notation102";

	@BeforeAll
	static void startRuntime() throws Exception {
		Start.startRuntime();
	}

	@Test
	void viewHelperChosenByExtensionOverrideAndEnablement() {
		AppearanceMigrationRegistry registry = AppearanceMigrationRegistry.getInstance();

		// contributed as "Notation dnx", the override listed after the one it overrides
		assertTrue(registry.getViewHelper(MIGRATION, diagram("a.notation", "Sample")) instanceof ExampleViewHelper);
		assertTrue(registry.getViewHelper(MIGRATION, diagram("a.dnx", "Sample")) instanceof ExampleViewHelper);
		// A diagram of type Sketch fails the contribution's enablement even though its extension
		// matches.
		assertNull(registry.getViewHelper(MIGRATION, diagram("a.notation", "Sketch")));
		// The emx extension is not among those the contribution covers, so no helper is returned.
		assertNull(registry.getViewHelper(MIGRATION, diagram("a.emx", "Sample")));
		assertNull(registry.getViewHelper("other", diagram("a.notation", "Sample")));
	}

	@Test
	void migratorOnlyWhilePreferenceIsTrue() {
		AppearanceMigrationRegistry registry = AppearanceMigrationRegistry.getInstance();
		Diagram diagram = diagram("a.notation", "Sample");

		// The preference is set to false first, so the null result does not depend on a value left
		// over from another test.
		Start.setAppearanceMigration(false);
		assertNull(registry.getMigrator(MIGRATION, diagram));
		try {
			Start.setAppearanceMigration(true);
			assertTrue(registry.getMigrator(MIGRATION, diagram) instanceof ExampleAppearanceMigrator);
			assertNull(registry.getMigrator(MIGRATION, diagram("a.notation", "Sketch")));
		} finally {
			// Resetting in finally keeps the preference false in the shared instance scope for
			// later tests, even when an assertion fails.
			Start.setAppearanceMigration(false);
		}
	}

	@SuppressWarnings("unchecked")
	private static Diagram diagram(String file, String type) {
		Diagram diagram = NotationFactory.eINSTANCE.createDiagram();
		diagram.setType(type);
		// The resource URI gives the registry the extension to match.
		new XMIResourceImpl(URI.createURI(file)).getContents().add(diagram);
		return diagram;
	}
}
