/*
 * Adapts the newer ScanCallback API to a BluetoothAdapter.LeScanCallback, so service scan results
 * reach the same legacy handler. Batched results are replayed one by one through onScanResult as
 * CALLBACK_TYPE_ALL_MATCHES.
 */
package com.valrorio.meridian.campaigns;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;

import java.util.List;

public class ServiceScanCallback extends ScanCallback {
	public final CampaignsService service;
	public final BluetoothAdapter.LeScanCallback leCallback;
	
	public ServiceScanCallback(final CampaignsService service,
						final BluetoothAdapter.LeScanCallback leCallback) {
		this.service = service;
		this.leCallback = leCallback;
	}
	
	@Override public void onBatchScanResults(final List<ScanResult> results) {
		for(ScanResult result : results) {
			onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
		}
	}
	
	@Override public void onScanResult(final int callbackType,
									   final ScanResult result) {
		// Results lacking a scan record or its bytes are dropped silently, and the rest pass the
		// device, RSSI and raw record bytes to the handler.
		if (result.getScanRecord() != null && result.getScanRecord().getBytes() != null) {
			leCallback.onLeScan(
					result.getDevice(),
					result.getRssi(),
					result.getScanRecord().getBytes());
		}
	}
}
