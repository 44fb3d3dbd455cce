/*
 * Describes a feature by a category string and a name string.
 */
package com.landero.banking.mobile.interfaces;

public interface IFeature {
	public String getFeatureCategory();

	public void setFeatureCategory(String featureCategory);

	public String getFeatureName();

	public void setFeatureName(String featureName);
}
