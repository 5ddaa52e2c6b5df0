package in.ellaria.sms;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import in.ellaria.ApplicationProperties;
import in.ellaria.R;

/**
 * Page 3 of the SMS flow: the message that will be sent, which the user can still edit.
 */
public class SmsChosenMessageFragment extends Fragment {

    private String message = "";
    private EditText etMessage;

    public SmsChosenMessageFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_sms_chosen_message, container, false);
        etMessage = (EditText) v.findViewById(R.id.et_chosen_message);
        etMessage.setTypeface(ApplicationProperties.fontRobotoLight);
        etMessage.setText(message);
        return v;
    }

    /**
     * Can be called before the view exists; the text is shown once it does.
     */
    public void setMessage(String message) {
        this.message = message != null ? message : "";
        if (etMessage != null) {
            etMessage.setText(this.message);
            etMessage.setSelection(etMessage.getText().length());
        }
    }

    /**
     * The text to send, with the user's edits.
     */
    public String getChosenMessageString() {
        if (etMessage != null)
            return etMessage.getText().toString();
        return message;
    }
}
