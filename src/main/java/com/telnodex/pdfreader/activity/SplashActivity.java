/*
 * Opens HomeActivity and finishes at once, so this activity does not remain on the back stack.
 */
package com.telnodex.pdfreader.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

public class SplashActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        startActivity(new Intent(this,HomeActivity.class));
        finish();
    }
}
