/*
 * Launches a verification activity by class name and logs which result code it returns. onCreate
 * must run first: it inflates the layout, binds the input fields and registers this activity as
 * the button's click listener. onClick then builds an explicit intent carrying login, course and
 * organization extras and starts it for a result with request code 0. onActivityResult receives
 * the outcome later and maps it to a console message.
 */
package com.talrivel.jingshi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

/**
 * Acts as its own click listener, so onClick routes clicks by switching on the view id.
 */
public class DiaoYongActivity extends Activity implements View.OnClickListener {

	private Button bt_diaoyong;
	private EditText et_course_id;
	private EditText et_list_item_id;
	private EditText et_snapshot_id;
	private EditText et_username;
	private EditText et_password;
	private EditText et_orgKey;
	private EditText et_orgId;

	private int i;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.diaoyong_activity);

		bt_diaoyong = (Button) findViewById(R.id.bt_diaoyong);
		et_course_id = (EditText) findViewById(R.id.et_course_id);
		et_list_item_id = (EditText) findViewById(R.id.et_list_item_id);
		et_snapshot_id = (EditText) findViewById(R.id.et_snapshot_id);
		et_username = (EditText) findViewById(R.id.et_username);
		et_password = (EditText) findViewById(R.id.et_password);
		et_orgKey = (EditText) findViewById(R.id.et_orgKey);
		et_orgId = (EditText) findViewById(R.id.et_orgId);

		bt_diaoyong.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.bt_diaoyong:
			Intent intent = new Intent();
			// The target is given as a string, so it is resolved only at runtime; if no activity
			// with that name is registered, startActivityForResult throws
			// ActivityNotFoundException.
			intent.setClassName(getApplication(),
					"com.veldelin.activity.VerificationActivity");

			intent.putExtra("username", "demo_user");
			intent.putExtra("password", "YOUR_PASSWORD");

			String course_id = et_course_id.getText().toString().trim();
			String list_item_id = et_list_item_id.getText().toString().trim();
			String snapshot_id = et_snapshot_id.getText().toString().trim();

			intent.putExtra("course_id", "990097");
			intent.putExtra("course_item_id", "1822708");
			// An empty string is sent for snapshot_id here and for video_path_courseid below, so
			// the receiver sees these keys present with no content rather than absent.
			intent.putExtra("snapshot_id", "");

			intent.putExtra("orgid", "YOUR_ORG_ID");
			intent.putExtra("orgKey", "YOUR_ORG_KEY");
			intent.putExtra("video_path_courseid", "");
			// Request code 0 marks this launch, but onActivityResult dispatches only on resultCode
			// and does not check it.
			startActivityForResult(intent, 0);

			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Result codes 3000 through 3012 each print a fixed tag to standard output; any other
		// code, including RESULT_OK (-1) and RESULT_CANCELED (0), reaches default and does
		// nothing.
		switch (resultCode) {
		case 3000:
			System.out.println("____\ufffd\u0279\ufffd______");
			break;
		case 3001:
			System.out.println("____\ufffd\ufffd\u05aa\ufffd\ufffd\u02b2\u00f4\ufffd\ufffd\ufffd\ufffd______");
			break;
		case 3002:
			System.out.println("____\ufffd\ufffd\u02b1______");
			break;
		case 3003:
			System.out.println("____\ufffd\ufffd\ufffd\ufffd\ufffd\ucce3______");
			break;
		case 3004:
			System.out.println("____\ufffd\ufffd\u0228\u02a7\ufffd\ufffd \ufffd\u00fb\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\u0434\ufffd\ufffd\ufffd\ufffd______");
			break;
		case 3005:
			System.out.println("____\u00fb\ufffd\u043f\u03b3\ufffd______");
			break;
		case 3006:
			System.out.println("____\ufffd\ufffd\ufffd\ufffd\u05ea\ufffd\ufffd______");
			break;
		case 3007:
			System.out.println("____\u05ea\ufffd\ufffd\u02a7\ufffd\ufffd______");
			break;
		case 3008:
			System.out.println("____\u00b7\ufffd\ufffd\u02a7\ufffd\ufffd_____");
			break;
		case 3009:
			System.out.println("________APP\ufffd\ufffd\ufffd\ufffd________");
			break;
		case 3010:
			System.out.println("_______\ufffd\ufffd\u00bc\u02a7\ufffd\ufffd \ufffd\ufffd\ufffd\ufffd\ufffd\ufffd_______");
			break;
		case 3011:
			System.out.println("_______\ufffd\ufffd\u0228\ufffd\ufffd0 \ufffd\ufffd\ufffd\ufffd\u00fb\ufffd\ufffd\u0228\ufffd\ufffd _______");
			break;
		case 3012:
			System.out.println("______\ufffd\ufffd\u04aa\ufffd\ufffd\ufffd\ufffd_______");
			break;

		default:
			break;
		}
	}
}
