/*
 * Evaluates the download patch script with Rhino at ES6 level on top of the scripted page in PAGE,
 * then clicks blob, web and plain links and reads back what reached AlvoraDownload.saveBase64 and
 * how many native anchor clicks got through. All evaluations share one scope, and run drains
 * microtasks after each one, so promise chains started by fetch have settled before an assertion
 * reads saved or nativeClicks.
 */
package com.alvora.app;

import static org.junit.Assert.*;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Test;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;

/** Runs res/raw/alvora_download_patch.js on a minimal stand-in for the page's DOM. */
public class DownloadPatchScriptTest {
    /**
     * saved collects name|type|base64 strings, createObjectURL numbers blob URLs from 1, revoked
     * URLs make fetch reject, and FileReader sets result and calls onloadend at once. anchor takes
     * null download for a link without the attribute; click runs every listener on one event
     * object and returns whether preventDefault was called.
     */
    private static final String PAGE = String.join("\n",
        "var window = this, saved = [], listeners = [], revoked = {}, nativeClicks = 0;",
        "var AlvoraDownload = {saveBase64: function (n, t, b) { saved.push(n + '|' + t + '|' + b); }};",
        "var document = {addEventListener: function (t, f) { listeners.push(f); }};",
        "function Blob(b64, type) { this.b64 = b64; this.type = type; }",
        "var URL = {n: 0, createObjectURL: function () { return 'blob:https://localhost/' + (++this.n); },",
        "  revokeObjectURL: function (u) { revoked[u] = true; }};",
        "function FileReader() {}",
        "FileReader.prototype.readAsDataURL = function (b) {",
        "  this.result = 'data:' + b.type + ';base64,' + b.b64; this.onloadend(); };",
        "function fetch(u) {",
        "  return revoked[u] ? Promise.reject(new Error('revoked'))",
        "    : Promise.resolve({blob: function () { return new Blob('ZmV0Y2hlZA==', 'text/plain'); }}); }",
        "function HTMLAnchorElement() {}",
        "HTMLAnchorElement.prototype.click = function () { nativeClicks++; };",
        "function anchor(href, download, connected) {",
        "  var a = new HTMLAnchorElement(); a.href = href; a.isConnected = connected;",
        "  a.hasAttribute = function () { return download !== null; };",
        "  a.getAttribute = function () { return download; };",
        "  a.closest = function () { return a; }; return a; }",
        "function click(a) { var e = {target: a, prevented: false, preventDefault: function () { this.prevented = true; }};",
        "  listeners.forEach(function (f) { f(e); }); return e.prevented; }");

    private static String run(Context cx, Scriptable page, String script) {
        Object result = cx.evaluateString(page, script, "page", 1, null);
        // Without this the jobs queued by Promise.then stay pending, and saves routed through
        // fetch are not in saved yet.
        cx.processMicrotasks();
        return Context.toString(result);
    }

    @Test
    public void pageFilesGoToSaveBase64AndPlainLinksAreLeftAlone() throws Exception {
        String patch = Files.readString(Path.of("src/main/res/raw/alvora_download_patch.js"));
        Context cx = Context.enter();
        try {
            cx.setLanguageVersion(Context.VERSION_ES6);
            Scriptable page = cx.initStandardObjects();
            run(cx, page, PAGE);
            // A second registration would push every intercepted download twice, leaving
            // saved.length at 1 after the single pop and breaking the final 0 1 check.
            run(cx, page, patch);
            run(cx, page, patch); // patched once

            // The URL is revoked before the detached anchor is clicked, so fetch would reject it;
            // the expected entry holds the Blob's own data and type.
            run(cx, page, "var u = URL.createObjectURL(new Blob('YSxi', 'text/csv'));"
                + "URL.revokeObjectURL(u); anchor(u, 'table.csv', false).click();");
            assertEquals("table.csv|text/csv|YSxi", run(cx, page, "saved.pop()"));

            // A connected anchor with an empty download attribute is intercepted: the name is the
            // last path segment without the query, and data and type come from the fetch reply.
            assertEquals("true", run(cx, page, "click(anchor('https://files.example/r/q3.pdf?x=1', '', true))"));
            assertEquals("q3.pdf|text/plain|ZmV0Y2hlZA==", run(cx, page, "saved.pop()"));

            // Without a download attribute nothing is intercepted, so the detached click below
            // reaches the prototype click: 0 saved, 1 native click.
            assertEquals("false", run(cx, page, "click(anchor('https://files.example/help', null, true))"));
            run(cx, page, "anchor('https://files.example/help', null, false).click()");
            assertEquals("0 1", run(cx, page, "saved.length + ' ' + nativeClicks"));
        } finally {
            Context.exit();
        }
    }
}
