package com.ibm.xtools.notation.compatibility.internal.appearance;

import org.eclipse.gmf.runtime.notation.View;

/**
 * This interface defines the client API for appearance migration.If a view should have
 * a migrator while being removed,the migrator must implement this interface
 * 
 */
public interface IAppearanceMigrator
{

    /**
     * migrate the @see View 's appearance to an alternative appearance.The implementor has to do
     * the right thing according to the view
     * 
     * @param view
     *            the view
     * @param useAlternateLabel
     *            indicates whether the original view label should be used or if a new label should
     *            be acquired somehow
     */
    void migrateAppearance(View view, boolean useAlternateLabel);
}
