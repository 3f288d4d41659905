/*
 * Callbacks for activation, account joining, fulfillment, download progress and book loading; most
 * carry the set of error strings reported for that step, and fulfillment also gives the Uri of the
 * fulfilled file.
 */
package com.adobe.readerinterface;

import android.net.Uri;

import java.util.Set;

/**
 * Receives the DRM and document events that AdobeJniInterface passes on from native code.
 */
public interface DRMProcessorClientListener {

	public void onActivationError(Set<String> errors);

	public void onActivationFinished(Set<String> errors);

	public void onJoinAccountsFinished(Set<String> errors, String account);

	public void onFulfillmentErrors(Set<String> errors);

	public void onFulfillmentFinished(Set<String> errors, Uri fulfilledFileUri);

	public void onDownloadProgress(double progress);

	public void onBookLoadError(Set<String> errors);
}
