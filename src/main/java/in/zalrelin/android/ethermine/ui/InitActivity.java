/*
 * First-run screen that reads the two account fields and stores them through PermanentStorage when
 * OK is clicked. It opens MainActivity and closes itself once at least one of them is accepted.
 */
package in.zalrelin.android.ethermine.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import in.zalrelin.android.ethermine.R;
import in.zalrelin.android.ethermine.core.Analytics;
import in.zalrelin.android.ethermine.core.PermanentStorage;
import in.zalrelin.android.ethermine.core.models.Account;

public class InitActivity extends AppCompatActivity implements View.OnClickListener {

    private EditText txtEthereum;
    private EditText txtEthereumClassic;
    private Button cmdOk;
    private View lblError;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_init);

        txtEthereum = (EditText) findViewById(R.id.txtEthereum);
        txtEthereumClassic = (EditText) findViewById(R.id.txtEthereumClassic);
        cmdOk = (Button) findViewById(R.id.cmdOk);
        lblError = findViewById(R.id.lblError);

        cmdOk.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {

        PermanentStorage ps = PermanentStorage.getInstance();

        // Both setters always run, even when the first field yields an account, so each field's
        // value is handed to storage on every click.
        Account eth = ps.setETHAccount(txtEthereum.getText().toString());
        Account etc = ps.setETCAccount(txtEthereumClassic.getText().toString());

        // A null result from a setter is treated as a rejected account. The error shows only when
        // both are null, and the user stays on this screen to try again.
        if (eth == null && etc == null) {
            lblError.setVisibility(View.VISIBLE);
        } else {

            Analytics.reportLogin();

            startActivity(new Intent(this, MainActivity.class));
            // finish() removes this screen from the back stack, so Back from MainActivity does not
            // return here.
            finish();

        }

    }
}
