/*
 * Installs a process-wide default uncaught-exception handler that writes a report with time,
 * thread name and stack traces to a fixed file in internal storage, then passes the crash to the
 * handler it replaced. readCrash and clear let later code display and discard the last report;
 * each crash overwrites the previous one.
 */
package com.bravania.app.util;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 全局未捕获异常兜底：进程炸之前把"时间 + 线程 + 堆栈"写进包内目录，
 * 之后可以读出来给用户查看或复制。
 */
public final class CrashHandler implements Thread.UncaughtExceptionHandler {

    public static final String FILE_NAME = "last_crash.txt";

    private final Context ctx;
    private final Thread.UncaughtExceptionHandler previous;

    private CrashHandler(Context ctx, Thread.UncaughtExceptionHandler previous) {
        // Holds the application context so the process-long handler never keeps an activity alive.
        this.ctx = ctx.getApplicationContext();
        this.previous = previous;
    }

    /** 套在已有的默认 handler 外层，重复调用不会重复套 */
    public static void install(Context ctx) {
        Thread.UncaughtExceptionHandler prev = Thread.getDefaultUncaughtExceptionHandler();
        if (prev instanceof CrashHandler) return;
        Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(ctx, prev));
    }

    public static File crashFile(Context ctx) {
        return new File(ctx.getFilesDir(), FILE_NAME);
    }

    /** 读取上次的崩溃日志，没有崩过返回空串 */
    public static String readCrash(Context ctx) {
        File f = crashFile(ctx);
        // A missing file means no crash was recorded; read errors come back as text rather than an
        // exception so callers can display the result directly.
        if (!f.exists()) return "";
        try {
            return new String(Files.readAllBytes(f.toPath()),
                    StandardCharsets.UTF_8);
        } catch (Exception e) {
            return "（读取崩溃日志失败：" + e.getMessage() + "）";
        }
    }

    public static void clear(Context ctx) {
        // The delete result is ignored; a file that stays behind is simply read again later.
        try { crashFile(ctx).delete(); } catch (Exception ignored) { }
    }

    @Override
    public void uncaughtException(Thread t, Throwable e) {
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        pw.println("时间：" + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(new Date()));
        pw.println("线程：" + t.getName());
        pw.println("APP：子弹宝 / BravaNia 原生版");
        pw.println("----------------------------------------");
        // printStackTrace already includes the cause chain in short form; the loop below then
        // prints each cause's full trace under its own heading.
        e.printStackTrace(pw);
        Throwable cause = e.getCause();
        while (cause != null) {
            pw.println("\nCaused by:");
            cause.printStackTrace(pw);
            cause = cause.getCause();
        }
        pw.flush();
        try {
            // A plain FileOutputStream truncates the file, so only the latest crash is kept; write
            // failures are swallowed so the handoff below is still reached.
            FileOutputStream fos = new FileOutputStream(crashFile(ctx));
            fos.write(sw.toString().getBytes(StandardCharsets.UTF_8));
            fos.flush();
            fos.close();
        } catch (Exception ignored) { }
        // Delegating lets the replaced handler finish the crash as usual; with none, the process
        // is killed directly.
        if (previous != null) {
            previous.uncaughtException(t, e);
        } else {
            android.os.Process.killProcess(android.os.Process.myPid());
            System.exit(10);
        }
    }
}
