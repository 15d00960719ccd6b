package com.talmetra.driver;

import androidx.appcompat.app.AppCompatActivity;

// Its screen is no part of this code.
public class MainActivity extends AppCompatActivity {
}
