/*
 * Shows a text field prefilled from the "description" argument. Back pops this step off the back
 * stack; done hands the trimmed text to the host activity, which must implement
 * MPSSendQuestionFragment1.SendQuestionCallback.
 */
package com.ralrano.model.zhiliao;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.gikoomlp.phone.fornet.R;

/**
 * The description step of asking a question: done hands the text to the host, back leaves it
 * unchanged.
 */
public class MPSSendQuestionFragment2 extends Fragment implements View.OnClickListener {

    private View mBackBtn;
    private View mDoneBtn;
    private EditText mInputEdit;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.v4_send_question_frg2, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mBackBtn = getView().findViewById(R.id.titlebar_left_btn);
        mDoneBtn = getView().findViewById(R.id.titlebar_right_btn);
        mInputEdit = (EditText) getView().findViewById(R.id.description_input_edit);
        Bundle args = getArguments();
        // With no arguments or no description, for example on a first visit, the field stays
        // empty.
        if (args != null && args.getString("description") != null) {
            mInputEdit.setText(args.getString("description"));
        }
        mBackBtn.setOnClickListener(this);
        mDoneBtn.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Back only pops, so the host keeps its earlier description; on done the host stores the
        // text and pops this step itself.
        if (v == mBackBtn) {
            getFragmentManager().popBackStack();
        } else if (v == mDoneBtn) {
            ((MPSSendQuestionFragment1.SendQuestionCallback) getActivity())
                    .onDescriptionChanged(mInputEdit.getText().toString().trim());
        }
    }
}
