/*
 * Course record detail with finished, ongoing, unstarted, expired and unfetched tabs, and a check
 * details button that opens the published sections through showSectionsDetail.
 */
package com.ralrano.model.admin.history;

/** Record detail of a course record. */
public class SuperRecordCoursePager extends SuperRecordBasePager {

	@Override
	protected int getModel() {
		return HistoryUtils.Model.COURSE;
	}

	@Override
	protected int[] getFeatures() {
		return new int[] { HistoryUtils.Feature.FINISH, HistoryUtils.Feature.ONGOING, HistoryUtils.Feature.UNSTART, HistoryUtils.Feature.EXPIRE, HistoryUtils.Feature.UNFETCH };
	}

	@Override
	protected SuperHistoryHeadView.TypeConfig getHeadType() {
		return SuperHistoryHeadView.TypeConfig.COURSE;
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
