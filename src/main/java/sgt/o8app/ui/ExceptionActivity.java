package sgt.o8app.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Shown in a fresh task after the app was stopped by an exception it can't go on from (e.g. the
 * storage is full): the message of extra "MSG", and a button that starts the app again.
 */
public class ExceptionActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER);
        TextView message = new TextView(this);
        message.setText(getIntent().getStringExtra("MSG"));
        message.setGravity(Gravity.CENTER);
        Button restart = new Button(this);
        restart.setText(android.R.string.ok);
        restart.setOnClickListener(v -> {
            Intent intent = new Intent(this, PreloadActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
            finish();
        });
        layout.addView(message);
        layout.addView(restart);
        setContentView(layout);
    }
}
