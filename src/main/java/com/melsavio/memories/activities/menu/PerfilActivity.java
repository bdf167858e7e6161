package com.melsavio.memories.activities.menu;

import com.melsavio.memories.activities.BaseActivity;

// SKELETON (compile only): to be replaced by the real implementation (issue 8).
public class PerfilActivity extends BaseActivity {

    public static boolean esColorOscuro(String hex) {
        return false;
    }

    public static int getDarkerColor(String hex) {
        return android.graphics.Color.parseColor(hex);
    }
}
