package com.ibm.xtools.notation.compatibility.example;

import org.eclipse.core.expressions.PropertyTester;
import org.eclipse.gmf.runtime.notation.View;

/**
 * Tests the property <code>type</code> of a view against the expected value, for the enablement
 * expressions of the client's appearance migration contributions.
 */
public class ExampleTypeTester extends PropertyTester {

	public boolean test(Object receiver, String property, Object[] args, Object expectedValue) {
		return String.valueOf(expectedValue).equals(((View) receiver).getType());
	}
}
