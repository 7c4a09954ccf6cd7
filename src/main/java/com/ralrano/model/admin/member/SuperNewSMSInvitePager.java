/*
 * Reads every phone entry from the contacts provider into mContacts once. Each edit of the search
 * box then filters that into mShown. Because mShown is the adapter's backing list, a refilter only
 * needs notifyDataSetChanged. Each row's invite button calls InviteTools.inviteStep1 with the base
 * class's wait dialog and request helper. A tap on the row itself ends the screen with that
 * contact as the result.
 */
package com.ralrano.model.admin.member;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.gikoomlp.phone.fornet.R;
import com.ralrano.oem.controller.AppConfig;
import com.ralrano.utils.InviteTools;

import java.util.ArrayList;
import java.util.List;

/**
 * The phone's contacts, searchable by name or number. "Invite" on a row invites that contact by
 * SMS at once (InviteTools); a tap on a row returns its "phone" and "name" (RESULT_OK) for the
 * add-member form.
 */
public class SuperNewSMSInvitePager extends SuperMemberBasePager implements TextWatcher {

    public static final String TAG = SuperNewSMSInvitePager.class.getSimpleName();

    /** name, phone */
    private List<String[]> mContacts = new ArrayList<String[]>();
    /**
     * The visible subset of mContacts and the same list object the adapter was given, so it must
     * be cleared and refilled, never replaced.
     */
    private List<String[]> mShown = new ArrayList<String[]>();
    private ArrayAdapter<String[]> mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.v4_super_new_sms_invite_pager);
        initHttpRequestHelper(TAG);
        findViewById(R.id.sms_invite_back_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                overridePendingTransition(R.anim.v4_anim_zoomin_100p_3s, R.anim.v4_anim_right_out_3s);
            }
        });
        ((EditText) findViewById(R.id.sms_invite_search_edt)).addTextChangedListener(this);
        ListView list = (ListView) findViewById(R.id.sms_invite_list);
        list.setEmptyView(findViewById(R.id.sms_invite_empty_tv));
        // Resource id 0 is passed because getView inflates its own row layout and never uses the
        // adapter's default.
        mAdapter = new ArrayAdapter<String[]>(this, 0, mShown) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                if (convertView == null) {
                    convertView = View.inflate(SuperNewSMSInvitePager.this, R.layout.v4_super_sms_invite_item, null);
                }
                // Final so the invite listener captures this row's contact; the listener is set
                // again on every bind, so a recycled view invites the contact it now shows.
                final String[] contact = getItem(position);
                ((TextView) convertView.findViewById(R.id.sms_invite_name_tv)).setText(contact[0]);
                ((TextView) convertView.findViewById(R.id.sms_invite_phone_tv)).setText(contact[1]);
                convertView.findViewById(R.id.sms_invite_btn).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        InviteTools.inviteStep1(contact[0], contact[1], AppConfig.getDomain(), mDialog,
                                SuperNewSMSInvitePager.this, mRequestHelper);
                    }
                });
                return convertView;
            }
        };
        list.setAdapter(mAdapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Positions index mShown, the filtered list, not mContacts.
                String[] contact = mShown.get(position);
                Intent data = new Intent();
                data.putExtra("name", contact[0]);
                data.putExtra("phone", contact[1]);
                setResult(RESULT_OK, data);
                finish();
            }
        });
        loadContacts();
    }

    private void loadContacts() {
        Cursor cursor = null;
        try {
            // The projection fixes column 0 as the name and column 1 as the number, sorted by
            // display name; a contact with several numbers yields one row per number.
            cursor = getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                    new String[] {ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                            ContactsContract.CommonDataKinds.Phone.NUMBER},
                    null, null, ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME);
            while (cursor != null && cursor.moveToNext()) {
                mContacts.add(new String[] {cursor.getString(0), cursor.getString(1)});
            }
        } catch (Exception e) {
            // No contacts provider or no permission: the list stays empty.
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        // A null Editable counts as an empty key, so this first call fills mShown with every
        // contact.
        afterTextChanged(null);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        // The key is trimmed, and matching is a case-sensitive substring test on name or number;
        // for example, key "138" keeps every contact whose number contains 138, and an empty key
        // keeps all.
        String key = s == null ? "" : s.toString().trim();
        mShown.clear();
        for (String[] contact : mContacts) {
            if (key.length() == 0 || (contact[0] != null && contact[0].contains(key))
                    || (contact[1] != null && contact[1].contains(key))) {
                mShown.add(contact);
            }
        }
        mAdapter.notifyDataSetChanged();
    }
}
