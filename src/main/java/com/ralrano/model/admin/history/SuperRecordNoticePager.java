/*
 * Notice record detail with read, unread, expired and unfetched tabs. Check details shows the
 * published sections through showSectionsDetail, as the course screen does.
 */
package com.ralrano.model.admin.history;

/** Record detail of a notice record. */
public class SuperRecordNoticePager extends SuperRecordBasePager {

	@Override
	protected int getModel() {
		return HistoryUtils.Model.NOTICE;
	}

	@Override
	protected int[] getFeatures() {
		return new int[] { HistoryUtils.Feature.HASREAD, HistoryUtils.Feature.UNREAD, HistoryUtils.Feature.EXPIRE, HistoryUtils.Feature.UNFETCH };
	}

	@Override
	protected SuperHistoryHeadView.TypeConfig getHeadType() {
		return SuperHistoryHeadView.TypeConfig.NOTICE;
	}

	@Override
	protected boolean hasCheckDetail() {
		return true;
	}

	@Override
	public void doCheckDetail() {
		showSectionsDetail();
	}
}
