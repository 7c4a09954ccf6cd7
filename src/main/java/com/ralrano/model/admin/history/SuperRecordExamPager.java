/*
 * Exam record detail with passed, unpassed, unfinished, expired and unfetched tabs under the new
 * exam header; it keeps the base default of no check details button.
 */
package com.ralrano.model.admin.history;

/** Record detail of an exam record. */
public class SuperRecordExamPager extends SuperRecordBasePager {

	@Override
	protected int getModel() {
		return HistoryUtils.Model.EXAM;
	}

	@Override
	protected int[] getFeatures() {
		return new int[] { HistoryUtils.Feature.PASSED, HistoryUtils.Feature.UNPASS, HistoryUtils.Feature.UNFINISH, HistoryUtils.Feature.EXPIRE, HistoryUtils.Feature.UNFETCH };
	}

	@Override
	protected SuperHistoryHeadView.TypeConfig getHeadType() {
		return SuperHistoryHeadView.TypeConfig.NEWEXAM;
	}
}
