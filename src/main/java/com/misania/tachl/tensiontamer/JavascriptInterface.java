package com.misania.tachl.tensiontamer;

// Annotation to expose application methods to javascript in WebView
public @interface JavascriptInterface
{
    
}
