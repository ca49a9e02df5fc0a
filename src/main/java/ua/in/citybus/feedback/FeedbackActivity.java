/*
 * Runs the feedback form screen, with name, e-mail and message fields and separate form, progress
 * and done panels, all driven by LiveData in FeedbackViewModel. Pressing send checks the fields in
 * a fixed order. The first failure is written to the matching error LiveData, whose observer sets
 * the EditText error and focus; if all fields pass, the view model sends the feedback. The view
 * model's state decides which panel is visible, and the captcha value enables the send button. Rx
 * text streams clear a field's error one second after the user stops typing. On first creation
 * with an empty e-mail field, an account picker is opened and its result fills the e-mail field.
 */
package ua.in.citybus.feedback;

import android.accounts.AccountManager;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.Patterns;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.ViewModelProvider;
import androidx.lifecycle.MutableLiveData;

import com.google.android.gms.common.AccountPicker;
import com.jakewharton.rxbinding2.widget.RxTextView;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;

import java.util.concurrent.TimeUnit;

import ua.in.citybus.mariupol.R;
import ua.in.citybus.util.AppSettings;
import ua.in.citybus.util.MapUtils;

public class FeedbackActivity extends AppCompatActivity {

    private EditText nameInput, emailInput, textInput;
    private View formView, progressView, doneView;

    /**
     * Holds the three text-change subscriptions so onDestroy can stop them together.
     */
    private final CompositeDisposable disposables = new CompositeDisposable();

    private FeedbackViewModel viewModel;

    /**
     * A change passes the filter, and so clears the error, when the text is non-empty or no error
     * is set: with an error showing, "" keeps it and "A" clears it.
     */
    private boolean isNameInputValid(String value) {
        boolean hasError = viewModel.nameError.getValue() != null;
        return !TextUtils.isEmpty(value) || !hasError;
    }

    /**
     * Setting null makes the observer call showNameError(null), which removes the field's error.
     */
    private void clearNameError(String value) {
        viewModel.nameError.setValue(null);
    }

    /**
     * A null error only clears the error; a non-null error also moves focus to the field, so the
     * user lands on the field that failed.
     */
    private void showNameError(String nameError) {
        nameInput.setError(nameError);
        if (nameError != null) {
            nameInput.requestFocus();
        }
    }

    /**
     * Same rule as the name field, applied to emailError.
     */
    private boolean isEmailInputValid(String value) {
        boolean hasError = viewModel.emailError.getValue() != null;
        return !TextUtils.isEmpty(value) || !hasError;
    }

    private void clearEmailError(String value) {
        viewModel.emailError.setValue(null);
    }

    private void showEmailError(String emailError) {
        emailInput.setError(emailError);
        if (emailError != null) {
            emailInput.requestFocus();
        }
    }

    /**
     * Same rule as the name field, applied to textError.
     */
    private boolean isTextInputValid(String value) {
        boolean hasError = viewModel.textError.getValue() != null;
        return !TextUtils.isEmpty(value) || !hasError;
    }

    private void clearTextError(String value) {
        viewModel.textError.setValue(null);
    }

    private void showTextError(String textError) {
        textInput.setError(textError);
        if (textError != null) {
            textInput.requestFocus();
        }
    }

    private void showFormView(boolean show) {
        formView.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    private void showProgressView(boolean show) {
        progressView.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    private void showDoneView(boolean show) {
        doneView.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    /**
     * The checks stop at the first failure, so each submit sets at most one error: an empty name
     * together with a bad e-mail reports only the name. Only the message is trimmed, so a message
     * of spaces fails while a name of spaces passes.
     */
    private boolean validateFields(String name, String email, String text) {
        MutableLiveData<String> liveData;
        String error;

        if (TextUtils.isEmpty(name)) {
            liveData = viewModel.nameError;
            error = getString(R.string.feedback_required);
        } else if (TextUtils.isEmpty(email)) {
            liveData = viewModel.emailError;
            error = getString(R.string.feedback_required);
        } else if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            liveData = viewModel.emailError;
            error = getString(R.string.feedback_incorrect_email);
        } else if (TextUtils.isEmpty(text.trim())) {
            liveData = viewModel.textError;
            error = getString(R.string.feedback_required);
        } else {
            return true;
        }

        // The field's observer turns this value into setError and focus.
        liveData.setValue(error);
        return false;
    }

    private void submitFeedback() {
        String name, email, text;
        name = nameInput.getText().toString();
        email = emailInput.getText().toString();
        text = textInput.getText().toString();

        // When validation fails, the state is left unchanged and no request is made.
        if (validateFields(name, email, text)) {
            viewModel.sendFeedback(name, email, text);
        }
    }

    private void onSendClick(View view) {
        submitFeedback();
    }

    /**
     * REQUESTED shows only the progress panel, SUCCESS shows only the done panel and returns
     * early, and IDLE, VALIDATION_ERROR and ERROR bring back the form. Every path that breaks also
     * hides the done panel, and unknown values leave the views as they are.
     */
    private void onSubmitStateChanged(Integer state) {
        switch (state) {
            case FeedbackViewModel.STATE_REQUESTED:
                showFormView(false);
                showProgressView(true);
                break;
            case FeedbackViewModel.STATE_SUCCESS:
                showFormView(false);
                showProgressView(false);
                showDoneView(true);
                return;
            case FeedbackViewModel.STATE_IDLE:
            case FeedbackViewModel.STATE_VALIDATION_ERROR:
            case FeedbackViewModel.STATE_ERROR:
                if (state == FeedbackViewModel.STATE_ERROR) {
                    // The message goes through toastMessage, so onToastMessage shows it.
                    viewModel.toastMessage.setValue(getString(R.string.feedback_error));
                    // Back to idle, so a recreated activity does not show the toast again.
                    viewModel.state.setValue(FeedbackViewModel.STATE_IDLE);
                }
                showFormView(true);
                showProgressView(false);
                break;
            default:
                return;
        }
        showDoneView(false);
    }

    /**
     * The value is reset to null after it is shown, so re-observing after recreation does not show
     * it again. Null values are ignored, which also stops the reset from showing anything.
     */
    private void onToastMessage(String message) {
        if (message != null) {
            MapUtils.showToast(this, message, Toast.LENGTH_SHORT);
            viewModel.toastMessage.setValue(null);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 1 is the account-picker launch in onCreate.
        switch (requestCode) {
            case 1:
                if (resultCode == RESULT_OK && data != null) {
                    String accountName = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
                    // The chosen account name becomes the e-mail text, and its text-change stream
                    // may then clear an e-mail error.
                    emailInput.setText(accountName);
                }
                break;
        }

        // The result is passed to super for every request code, including ones not handled here.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_feedback);
        setSupportActionBar(findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // ViewModelProvider returns the same instance across configuration changes, so the state,
        // errors and captcha survive rotation.
        viewModel = new ViewModelProvider(this).get(FeedbackViewModel.class);

        formView = findViewById(R.id.form);
        progressView = findViewById(R.id.progress);
        doneView = findViewById(R.id.done);

        nameInput = findViewById(R.id.name);
        // Prefills the form with the name stored after the last successful send, which
        // onFeedbackResponse saves.
        if (TextUtils.isEmpty(nameInput.getText().toString())) {
            nameInput.setText(AppSettings.getUserName());
        }
        emailInput = findViewById(R.id.email);
        textInput = findViewById(R.id.text);

        TextView hintView = findViewById(R.id.hint);
        // Makes links in the hint text clickable.
        hintView.setMovementMethod(LinkMovementMethod.getInstance());

        setupValidation();

        final View sendView = findViewById(R.id.send);
        sendView.setOnClickListener(this::onSendClick);
        final View connectingView = findViewById(R.id.connecting);

        // LiveData sends the current value to each new observer once the activity is started, so
        // panel visibility and errors are restored after recreation.
        viewModel.state.observe(this, this::onSubmitStateChanged);
        viewModel.toastMessage.observe(this, this::onToastMessage);
        // The captcha stays null until it has loaded; until then the connecting indicator shows
        // and send is disabled, so submitting waits for a captcha.
        viewModel.captcha.observe(this, s -> {
            connectingView.setVisibility(s == null ? View.VISIBLE : View.GONE);
            sendView.setEnabled(s != null);
        });

        viewModel.nameError.observe(this, this::showNameError);
        viewModel.emailError.observe(this, this::showEmailError);
        viewModel.textError.observe(this, this::showTextError);

        // Offer to pick a Google account to prefill the e-mail field.
        if (savedInstanceState == null && TextUtils.isEmpty(emailInput.getText().toString())) {
            // ActivityNotFoundException is ignored, so on devices without the picker the form
            // still works with a manually typed e-mail; checking savedInstanceState keeps the
            // picker from reopening on rotation.
            try {
                startActivityForResult(AccountPicker.newChooseAccountIntent(
                        null, null,
                        new String[]{"com.google"},
                        false, null, null, null, null
                ), 1);
            } catch (ActivityNotFoundException e) {
                // ignored
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Disposing stops the debounced streams, so they cannot call into the activity after it is
        // destroyed.
        disposables.dispose();
        super.onDestroy();
    }

    // Clears a field's error once the user has typed into it.
    private void setupValidation() {
        // textChanges emits the current text on subscribe and then on every edit. The debounce
        // timer runs off the main thread, so observeOn moves the result back before
        // LiveData.setValue, which must run on the main thread. Errors are swallowed by the empty
        // handler.
        disposables.add(RxTextView.textChanges(nameInput)
                .map(CharSequence::toString)
                .debounce(1, TimeUnit.SECONDS)
                .filter(this::isNameInputValid)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::clearNameError, error -> {
                })
        );

        disposables.add(RxTextView.textChanges(emailInput)
                .map(CharSequence::toString)
                .debounce(1, TimeUnit.SECONDS)
                .filter(this::isEmailInputValid)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::clearEmailError, error -> {
                })
        );

        disposables.add(RxTextView.textChanges(textInput)
                .map(CharSequence::toString)
                .debounce(1, TimeUnit.SECONDS)
                .filter(this::isTextInputValid)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::clearTextError, error -> {
                })
        );
    }

}
