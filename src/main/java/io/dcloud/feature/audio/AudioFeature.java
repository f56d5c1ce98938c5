/*
 * Abstract base declaring onCancel, the one hook that subclasses implement.
 */
package io.dcloud.feature.audio;

/** A running audio job of a page (recording): it can be cancelled when the page goes. */
public abstract class AudioFeature {
	public abstract void onCancel();
}
