package com.melsavio.memories.activities.menu;

import com.melsavio.memories.activities.BaseActivity;

// SKELETON (compile only): to be replaced by the real implementation (issue 8).
public class MemfeelIAActivity extends BaseActivity {
}
