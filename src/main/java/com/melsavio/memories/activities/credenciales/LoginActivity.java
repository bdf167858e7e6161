package com.melsavio.memories.activities.credenciales;

import com.melsavio.memories.activities.BaseActivity;

// SKELETON (compile only): to be replaced by the real implementation (issue 5).
public class LoginActivity extends BaseActivity {
}
