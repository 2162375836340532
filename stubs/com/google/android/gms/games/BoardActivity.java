// Stand-in for Play Games (a game service, not rebuilt here): a plain screen listing what its intent carries.
package com.google.android.gms.games;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

public class BoardActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView board = new TextView(this);
        Bundle extras = getIntent().getExtras();
        StringBuilder text = new StringBuilder();
        if (extras != null)
            for (String key : extras.keySet())
                text.append(key).append(": ").append(extras.get(key)).append('\n');
        board.setText(text);
        setContentView(board);
    }
}
