/*
 * Runnable that performs one CampaignsService scan, via runScan, on whichever thread executes it.
 */
package com.valrorio.meridian.campaigns;

public class ServiceTaskRunnable implements Runnable {
	public final CampaignsService service;
	
	public ServiceTaskRunnable(final CampaignsService service) {
		this.service = service;
	}
	
	@Override
	public void run() {
		CampaignsService.runScan(service);
	}
}
