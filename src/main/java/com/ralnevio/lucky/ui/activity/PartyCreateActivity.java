/*
 * Collects the form for a party built on the PartyProduct from the "instance" extra, checks it,
 * and sends it with PartyApi.createParty. The radio listeners keep lotteryMode and according in
 * step with the checked buttons, and the defaults go out if the buttons are never touched. On
 * success, a product with isUser set copies the owner and password to the clipboard and returns
 * the new id. Otherwise PartyPay starts for a result, and an OK from it is passed back up.
 * Cancelling the progress dialog calls cancelCreateParty.
 */
package com.ralnevio.lucky.ui.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.ClipboardManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.ralnevio.lucky.R;
import com.ralnevio.lucky.api.BaseApi;
import com.ralnevio.lucky.api.PartyApi;
import com.ralnevio.lucky.api.data.CrearePartyResultBase;
import com.ralnevio.lucky.api.data.PartyProduct;
import com.ralnevio.lucky.api.data.Result;

import java.security.SecureRandom;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PartyCreateActivity extends AppCompatActivity implements View.OnClickListener, DialogInterface.OnCancelListener {
	/**
	 * Comes from the "instance" extra. Without it the activity finishes before any layout is set.
	 */
	private PartyProduct mPartyProdut;
	private EditText mInitiatorName;
	private EditText mPartyCount;
	private EditText mPartyPass;
	private EditText mPartySubject;
	private RadioGroup mBingoMode;
	private RadioGroup mBingoBasis;
	private View mRandomGenKey;
	private View mSubmitPartyBtn;
	private int lotteryMode = LOTTERYMODE_AUTO;
	private int according = ACCORDING_CP;
	private PartyApi mApi = new PartyApi();
	/**
	 * Sent in place of a blank subject.
	 */
	private String defaultSubject = "恭喜发财 大吉大利";
	private ProgressDialog mProgressDialog;
	/**
	 * Values sent to createParty as lotteryMode. According uses the ACCORDING_ pair below.
	 */
	public static final int LOTTERYMODE_AUTO = 1;
	public static final int LOTTERYMODE_MANUAL = 2;

	public static final int ACCORDING_CP = 1;
	public static final int ACCORDING_RANDOM = 2;

	private static int CODE_REQUEST_PAY = 121;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mPartyProdut = (PartyProduct) getIntent().getSerializableExtra("instance");
		if (mPartyProdut == null) {
			finish();
			return;
		}
		setContentView(R.layout.create_party);
		mProgressDialog = new ProgressDialog(this);
		mProgressDialog.setTitle("正在创建聚会");
		mProgressDialog.setMessage("请稍后");
		mProgressDialog.setOnCancelListener(this);

		initWeigets();

	}

	private void initWeigets() {
		mInitiatorName = (EditText) findViewById(R.id.initiator_persion_name);
		mPartyCount = (EditText) findViewById(R.id.initiator_persion_count);
		mPartyPass = (EditText) findViewById(R.id.initiator_password);
		mPartySubject = (EditText) findViewById(R.id.initiator_subject);
		mBingoMode = (RadioGroup) findViewById(R.id.lottery_mode);
		mBingoBasis = (RadioGroup) findViewById(R.id.number_mode);
		mRandomGenKey = findViewById(R.id.initiator_gen_random_pwd);
		mSubmitPartyBtn = findViewById(R.id.initiator_submit);
		// Submit and the random-key view get the same listener again below. The later call
		// replaces the earlier one, so each click is handled once.
		findViewById(R.id.close_crate_party).setOnClickListener(this);
		findViewById(R.id.initiator_submit).setOnClickListener(this);
		findViewById(R.id.initiator_gen_random_pwd).setOnClickListener(this);

		mSubmitPartyBtn.setOnClickListener(this);
		mRandomGenKey.setOnClickListener(this);
		mBingoMode.setOnCheckedChangeListener(new LotteryModeCheckListener());
		mBingoBasis.setOnCheckedChangeListener(new AccordingCheckListener());

	}

	/**
	 * Checks run in order, and the first failure shows a toast and returns without sending. The
	 * name is trimmed and needs at least 2 characters. The count must parse and be at least 2, so
	 * "1" fails and "abc" or a number past int range shows the format toast. A blank subject
	 * becomes defaultSubject.
	 */
	private void parpareSubmit() {
		String nick = mInitiatorName.getText().toString().trim();
		String countStr = mPartyCount.getText().toString().trim();
		// The password is not trimmed, so a space anywhere makes isValidPwd fail.
		String pwd = mPartyPass.getText().toString();
		String subject = mPartySubject.getText().toString().trim();
		if (TextUtils.isEmpty(nick)) {
			Toast.makeText(this, "发起人姓名不能为空", Toast.LENGTH_SHORT).show();
			return;
		}
		if (nick.length() < 2) {
			Toast.makeText(this, "发起人字符必须大于2位", Toast.LENGTH_SHORT).show();
			return;
		}

		if (TextUtils.isEmpty(countStr)) {
			Toast.makeText(this, "参与人数不能为空", Toast.LENGTH_SHORT).show();
			return;
		}
		int count;
		try {
			count = Integer.parseInt(countStr);
			if (count < 2) {
				Toast.makeText(this, "参与人数必须大于2人", Toast.LENGTH_SHORT).show();
				return;
			}
		} catch (NumberFormatException e) {
			Toast.makeText(this, "参与人数格式不对", Toast.LENGTH_SHORT).show();
			return;
		}
		if (TextUtils.isEmpty(pwd)) {
			Toast.makeText(this, "接头暗号不能为空", Toast.LENGTH_SHORT).show();
			return;
		}
		if (!isValidPwd(pwd)) {
			Toast.makeText(this, "接头暗号格式不对，支持中文 英文 数字 不允许特殊符号", Toast.LENGTH_LONG).show();
			return;
		}
		if (TextUtils.isEmpty(subject)) {
			subject = defaultSubject;
		}
		doSubmit(nick, count, pwd, subject);

	}

	/**
	 * The progress dialog shows before the request. It is closed by CreatePartyResult or by the
	 * user cancelling it.
	 */
	private void doSubmit(String nick, int count, String pwd, String subject) {
		mProgressDialog.show();
		mApi.createParty(mPartyProdut.id, nick, pwd, subject, count, lotteryMode, according, new CreatePartyResult());

	}

	/**
	 * Needs one or more ASCII letters, digits, or CJK characters in U+4E00 to U+9FA5. "abc123"
	 * passes, while "ab c" or "a_b" fails.
	 */
	private boolean isValidPwd(String pwd) {
		return match("^[a-zA-Z0-9\u4E00-\u9FA5]+$", pwd);
	}

	/**
	 * Compiles the pattern on each call, and matches() must cover the whole string.
	 */
	private Boolean match(String regex, String str) {
		Pattern pattern = Pattern.compile(regex);
		Matcher matcher = pattern.matcher(str);
		return matcher.matches();
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.close_crate_party) {
			finish();
		} else if (v.getId() == R.id.initiator_submit) {
			parpareSubmit();
		} 
		// Checked apart from the chain above. It fills the password with 0 to 99999998 in decimal
		// with no padding, so it is 1 to 8 digits long and passes isValidPwd.
		if(v.getId() == R.id.initiator_gen_random_pwd){
			mPartyPass.setText(new StringBuilder().append(new SecureRandom().nextInt(99999999)).toString());
		}

	}

	private class CreatePartyResult implements BaseApi.ResponseListener<CrearePartyResultBase> {

		@Override
		public void onResponse(Result<CrearePartyResultBase> resp) {
			if (mProgressDialog.isShowing()) {
				mProgressDialog.dismiss();
			}
			// Success needs every nested level and a product id above 0. Anything else goes to the
			// failure toast.
			if (resp != null && resp.data != null && resp.data.data != null && resp.data.data.product != null && resp.data.data.product.id > 0) {
				// This path copies "发起人" and "密码" text to the clipboard and returns the new id
				// under "id" instead of going to payment.
				if(mPartyProdut.isUser){
					Toast.makeText(PartyCreateActivity.this, "暗号已复制，请单独发给你的好友", Toast.LENGTH_SHORT).show();
					String pwd = mPartyPass.getText().toString();
					String onwer = mInitiatorName.getText().toString();
					ClipboardManager cm = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
					cm.setText("发起人： "+onwer+"  密码："+pwd);
					Intent data = new Intent();
					data.putExtra("id",  resp.data.data.product.id);
					setResult(Activity.RESULT_OK, data);
					finish();
					return;
				}
				// PartyPay gets the created product and the password, and its result comes back to
				// onActivityResult.
				Intent i = new Intent(PartyCreateActivity.this, PartyPay.class);
				i.putExtra("instance", resp.data.data.product);
				i.putExtra("pwd", mPartyPass.getText().toString());
				startActivityForResult(i, CODE_REQUEST_PAY);
			} else {
				String msg = "创建聚会失败 ";
				// The server's message is added to the toast when there is one.
				if (resp != null && !TextUtils.isEmpty(resp.message)) {
					msg = msg + resp.message;
				}
				Toast.makeText(PartyCreateActivity.this, msg, Toast.LENGTH_SHORT).show();
			}
		}

		@Override
		public void onErrorResponse(VolleyError error) {
			if (mProgressDialog.isShowing()) {
				mProgressDialog.dismiss();
			}
			Toast.makeText(PartyCreateActivity.this, "创建聚会失败", Toast.LENGTH_SHORT).show();
		}

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any OK result is passed up unchanged and ends this screen. Other results keep the form
		// open.
		if (resultCode == Activity.RESULT_OK) {
			setResult(Activity.RESULT_OK, data);
			finish();
		}
	}

	private class LotteryModeCheckListener implements RadioGroup.OnCheckedChangeListener {

		@Override
		public void onCheckedChanged(RadioGroup group, int checkedId) {
			// Any checked id other than the manual button maps to auto.
			lotteryMode = checkedId == R.id.lottery_mode_manual ? LOTTERYMODE_MANUAL : LOTTERYMODE_AUTO;
		}

	}

	private class AccordingCheckListener implements RadioGroup.OnCheckedChangeListener {

		@Override
		public void onCheckedChanged(RadioGroup group, int checkedId) {
			// Any checked id other than the random-number button maps to ACCORDING_CP.
			according = checkedId == R.id.lottery_random_number ? ACCORDING_RANDOM : ACCORDING_CP;

		}

	}

	@Override
	public void onCancel(DialogInterface dialog) {
		// Runs when the progress dialog is cancelled while createParty is in flight.
		mApi.cancelCreateParty();
	}

}
