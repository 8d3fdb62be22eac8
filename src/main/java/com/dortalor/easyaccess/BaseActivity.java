/*
 * An empty AppCompatActivity subclass that adds no fields or behavior.
 */
package com.dortalor.easyaccess;

import android.annotation.SuppressLint;

import androidx.appcompat.app.AppCompatActivity;

@SuppressLint("Registered")
public class BaseActivity extends AppCompatActivity {
}
