package ru.cylaren.Pingvin;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

import com.solsavex.penguinjump.R;

public class LogoActivity extends Activity {
	/** Called when the activity is first created. */

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
        WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// requestWindowFeature must come before setContentView, or Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.logoac);
        gotoGame();
    }

    Thread logoThread;

    /**
     * Waits 2 s on a background thread while the logo stays on screen. It then opens the game and
     * finishes, so Back does not return here. An interrupt skips both: onDestroy gives it when the
     * user leaves the logo first.
     */
    public void gotoGame() {
        logoThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(2000);
                    startActivity(new Intent(LogoActivity.this, PingvinActivity.class));
                    LogoActivity.this.finish();
                } catch (InterruptedException ex) {
                    ex.printStackTrace();
                }
            }
        });
        logoThread.start();
    }

    @Override
    protected void onDestroy() {
        logoThread.interrupt();
        super.onDestroy();
    }

}
