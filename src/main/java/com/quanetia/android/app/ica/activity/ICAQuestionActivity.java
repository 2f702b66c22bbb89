/*
 * Collects a feedback message with a name, a phone number and an optional email address, and mails
 * it over SMTP with JavaMail. onClick checks the fields in order and stops at the first failure
 * with a toast. It then copies the values into member fields, disables Send, shows a progress
 * dialog and starts SendMessage. The thread builds and sends an HTML mail, reports the outcome
 * through runOnUiThread, dismisses the dialog and closes the screen. afterTextChanged keeps the
 * character counter in step with the message field.
 */
package com.quanetia.android.app.ica.activity;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Patterns;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.quanetia.android.app.ica.R;
import com.quanetia.android.app.ica.utils.NetworkUtils;
import com.quanetia.android.common.gui.app.ZKActivity;

import java.util.Date;
import java.util.Properties;

import javax.mail.Address;
import javax.mail.Authenticator;
import javax.mail.BodyPart;
import javax.mail.Message;
import javax.mail.Multipart;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

public class ICAQuestionActivity extends ZKActivity implements TextWatcher {

    @BindView(R.id.btn_send)
    Button btnSend;
    @BindView(R.id.ev_question)
    EditText evQuestion;
    @BindView(R.id.ev_name)
    EditText evName;
    @BindView(R.id.ev_phone)
    EditText evPhone;
    @BindView(R.id.ev_email)
    EditText evEmail;
    @BindView(R.id.tv_counter)
    TextView tvCounter;

    private ProgressDialog mSendDialog;
    /**
     * A snapshot of the form. It is written on the UI thread before SendMessage starts and is only
     * read by that thread afterwards.
     */
    private String mQuestion, mName, mPhone, mEmail, mSubject;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ica_activity_question);
        ButterKnife.bind(this);
        mSubject = getString(R.string.ica_feedback_subject);
        evQuestion.addTextChangedListener(this);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Send is re-enabled each time the screen becomes visible, because onClick disables it
        // while a message is being sent.
        btnSend.setEnabled(true);
    }

    @Override
    public void onStop() {
        // The progress dialog is dismissed when the screen stops, so it is not left showing after
        // the screen is gone.
        if (mSendDialog != null) {
            if (mSendDialog.isShowing()) {
                mSendDialog.dismiss();
            }
        }
        super.onStop();
    }

    @OnClick(R.id.btn_send)
    public void onClick() {
        if (TextUtils.isEmpty(evQuestion.getText())) {
            Toast.makeText(this, R.string.ica_error_empty_feedback_message, Toast.LENGTH_SHORT).show();
            return;
        } else if (evQuestion.getText().length() < 10) {
            Toast.makeText(this, R.string.ica_error_short_feedback_message, Toast.LENGTH_SHORT).show();
            return;
        }
        mQuestion = evQuestion.getText().toString();

        if (TextUtils.isEmpty(evName.getText())) {
            Toast.makeText(this, R.string.ica_error_empty_person_name, Toast.LENGTH_SHORT).show();
            return;
        }
        mName = evName.getText().toString();

        if (TextUtils.isEmpty(evPhone.getText())) {
            Toast.makeText(this, R.string.ica_error_empty_phone_number, Toast.LENGTH_SHORT).show();
            return;
        } else if(!Patterns.PHONE.matcher(evPhone.getEditableText()).matches()) {
            Toast.makeText(this, R.string.ica_error_invalid_phone_number, Toast.LENGTH_SHORT).show();
            return;
        }

        mPhone = evPhone.getText().toString();

        // Email is optional. An empty field becomes "", and any other text must fully match
        // Patterns.EMAIL_ADDRESS.
        if(!TextUtils.isEmpty(evEmail.getEditableText()) && !Patterns.EMAIL_ADDRESS.matcher(evEmail.getEditableText()).matches()) {
            Toast.makeText(this, R.string.ica_error_invalid_email_address, Toast.LENGTH_SHORT).show();
            return;
        } else if(!TextUtils.isEmpty(evEmail.getEditableText())) {
            mEmail = evEmail.getText().toString();
        } else {
            mEmail = "";
        }

        // Connectivity is checked before the dialog appears, so an offline send ends with a toast
        // and leaves the button usable.
        if(!NetworkUtils.isConnected(ICAQuestionActivity.this)) {
            Toast.makeText(this, R.string.ica_error_unavailable_network, Toast.LENGTH_SHORT).show();
            return;
        }

        // Disabling Send and showing a dialog that cannot be cancelled stop a second send from
        // starting while one is still running.
        btnSend.setEnabled(false);
        mSendDialog = ProgressDialog.show(this, null, getString(R.string.ica_info_sending), true, false);
        new SendMessage().start();
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        
    }

    @Override
    public void afterTextChanged(Editable s) {
        // The counter shows the current length over 200, so 37 characters display as "37/200".
        if(s == null) {
            tvCounter.setText("0/200");
        } else {
            tvCounter.setText(s.length() + "/200");
        }
    }

    /**
     * Gives JavaMail a fixed user name and password whenever the server asks for login, which
     * mail.smtp.auth turns on.
     */
    public class EmailAuthenticator extends Authenticator {
        private String userName = null;
        private String password = null;

        public EmailAuthenticator(String username, String password) {
            this.userName = username;
            this.password = password;
        }

        protected PasswordAuthentication getPasswordAuthentication() {
            return new PasswordAuthentication(userName, password);
        }
    }

    /**
     * Sending runs off the main thread because Transport.send blocks on network I/O; every UI
     * change goes through runOnUiThread.
     */
    class SendMessage extends Thread {

        @Override
        public void run() {
            try {
                Properties properties = new Properties();
                properties.put("mail.transport.protocol", "smtp");
                properties.put("mail.smtp.starttls.enable", "true");
                // No mail leaves in the clear: a server that does not offer STARTTLS is refused.
                properties.put("mail.smtp.starttls.required", "true");
                properties.put("mail.smtp.port", "25");
                properties.put("mail.smtp.host", "smtp.sina.com");
                properties.put("mail.smtp.auth", "true");

                EmailAuthenticator authenticator = new EmailAuthenticator("feedback.sender@mail.example", "MAIL_PASSWORD_PLACEHOLDER");

                // getDefaultInstance keeps one shared session per process, so these properties
                // only take effect on the call that first creates it.
                Session sendMailSession = Session.getDefaultInstance(properties, authenticator);
                MimeMessage mailMessage = new MimeMessage(sendMailSession);
                mailMessage.setFrom(new InternetAddress("feedback.sender@mail.example"));
                mailMessage.setRecipients(Message.RecipientType.TO, new Address[] { new InternetAddress("recipient.one@company.example"), new InternetAddress("recipient.two@company.example"), new InternetAddress("recipient.three@company.example"),new InternetAddress("recipient.four@company.example") });
                // The subject is encoded as UTF-8 so that non-ASCII text survives in the header.
                mailMessage.setSubject(mSubject, "UTF-8");
                mailMessage.setSentDate(new Date());

                Multipart mainPart = new MimeMultipart(); // 存放邮件内容的对象

                // 处理正文
                BodyPart html = new MimeBodyPart();
                // htmlEncode escapes characters such as <, > and & so that typed text cannot add
                // markup to the HTML body. The fields are then joined with <br>, which leaves an
                // empty line when no email was given.
                String name = TextUtils.htmlEncode(mName);
                String phone = TextUtils.htmlEncode(mPhone);
                String email = TextUtils.htmlEncode(mEmail);
                String question = TextUtils.htmlEncode(mQuestion);
                html.setContent(name + "<br>" + phone + "<br>" + email + "<br>" + question, "text/html; charset=utf-8");
                mainPart.addBodyPart(html);
                // 将MimeMultipart对象设置为邮件内容
                mailMessage.setContent(mainPart);
                Transport.send(mailMessage);
                // The toast is shown only while the activity is not already finishing.
                if (!isFinishing()) {
                    ICAQuestionActivity.this.runOnUiThread(new Runnable() {
                        public void run() {
                            Toast.makeText(ICAQuestionActivity.this, R.string.ica_send_feedback_success, Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            } catch (Exception e) {
                e.printStackTrace();
                if (!isFinishing()) {
                    ICAQuestionActivity.this.runOnUiThread(new Runnable() {
                        public void run() {
                            Toast.makeText(ICAQuestionActivity.this, R.string.ica_send_feedback_failure, Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            } finally {
                // This runs after both success and failure, so the dialog is dismissed and the
                // screen is closed whatever the outcome.
                if (!isFinishing()) {
                    ICAQuestionActivity.this.runOnUiThread(new Runnable() {
                        public void run() {
                            if (mSendDialog != null) {
                                if (mSendDialog.isShowing()) {
                                    mSendDialog.dismiss();
                                }
                            }
                        }
                    });
                    finish();
                }
            }
        }

    }
}
