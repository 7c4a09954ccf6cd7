/*
 * Detail of a record that holds several task types. The base sends multi=1 for this model, and the
 * tabs match the course screen's.
 */
package com.ralrano.model.admin.history;

/** Record detail of a record of several task types. */
public class SuperRecordMixedPager extends SuperRecordBasePager {

	@Override
	protected int getModel() {
		return HistoryUtils.Model.MIXED;
	}

	@Override
	protected int[] getFeatures() {
		return new int[] { HistoryUtils.Feature.FINISH, HistoryUtils.Feature.ONGOING, HistoryUtils.Feature.UNSTART, HistoryUtils.Feature.EXPIRE, HistoryUtils.Feature.UNFETCH };
	}

	@Override
	protected SuperHistoryHeadView.TypeConfig getHeadType() {
		return SuperHistoryHeadView.TypeConfig.MIXED;
	}
}
