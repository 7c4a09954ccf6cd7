/*
 * Mobile task record detail with finished, unfinished, expired and unfetched tabs under the mobile
 * task header, and no check details button.
 */
package com.ralrano.model.admin.history;

/** Record detail of a mobile task record. */
public class SuperRecordMobileTaskPager extends SuperRecordBasePager {

	@Override
	protected int getModel() {
		return HistoryUtils.Model.MOBILETASK;
	}

	@Override
	protected int[] getFeatures() {
		return new int[] { HistoryUtils.Feature.FINISH, HistoryUtils.Feature.UNFINISH, HistoryUtils.Feature.EXPIRE, HistoryUtils.Feature.UNFETCH };
	}

	@Override
	protected SuperHistoryHeadView.TypeConfig getHeadType() {
		return SuperHistoryHeadView.TypeConfig.MOBILETASK;
	}
}
