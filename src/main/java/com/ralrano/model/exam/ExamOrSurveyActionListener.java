package com.ralrano.model.exam;

/** What the question fragments tell the exam or survey screen that hosts them. */
public interface ExamOrSurveyActionListener {

	/** An answer was given, changed or cleared. */
	void questionAnswerChanged();

	/** A voice answer is being recorded (true) or the recording ended (false). */
	void isLongClickRecord(boolean isRecording);

	/** The exam clock stops while the user is away taking a photo, video or recording. */
	void pauseCountDown();

	void resumeCountDown();
}
