package ai.branefen.bellevo;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;

import app.tauri.plugin.Invoke;
import app.tauri.plugin.JSObject;
import app.tauri.plugin.PluginManager;

import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;

/**
 * Android's part of a run under Robolectric, shared by the start program and the tests: it launches
 * MainActivity, loads NativeMediaPlugin as the framework's core does, sends commands and, until they
 * answer, runs the main looper, answers permission prompts and pickers, starts the services the app
 * asked for and runs the jobs it scheduled.
 */
public final class Host {
    public static final String PLUGIN = "nativeMedia";

    public final Application app = RuntimeEnvironment.getApplication();
    public final ActivityController<MainActivity> controller;
    public final MainActivity activity;
    public final NativeMediaPlugin plugin;
    public final File store;
    public final HostDocuments documents;
    /** Permissions the user denies when asked; every other one is allowed. */
    public final Set<String> denied = new HashSet<>();
    /** What the next picker or camera is answered with; null cancels it. */
    public File pick;
    public final Map<Class<?>, ServiceController<? extends Service>> services = new LinkedHashMap<>();
    public final Map<Integer, JobService> jobs = new HashMap<>();
    public final List<JobInfo> jobsRun = new ArrayList<>();
    private final Map<Integer, JobInfo> lastJob = new HashMap<>();
    private int startId;
    private long lastActed;

    public Host(Intent launch, java.util.Collection<String> deniedPermissions) {
        denied.addAll(deniedPermissions);
        // The framework's manager and the core stand-in are static: each run starts them afresh.
        PluginManager.instance.activity = null;
        PluginManager.plugins.clear();
        Rust.reset();
        NativeRecordingService.instance = null;
        clearFileProviderPaths();
        documents = HostDocuments.install();
        controller = Robolectric.buildActivity(MainActivity.class, launch).setup();
        activity = controller.get();
        plugin = new NativeMediaPlugin(activity);
        PluginManager.instance.load(PLUGIN, plugin);
        store = NativeUploadQueue.storeDir(app);
        pump(() -> true, 2000);
    }

    public Host() {
        this(new Intent(Intent.ACTION_MAIN).setClass(RuntimeEnvironment.getApplication(), MainActivity.class), java.util.List.of());
    }

    /** FileProvider keeps its paths in a static cache, while each run has another data dir. */
    private static void clearFileProviderPaths() {
        try {
            java.lang.reflect.Field cache = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
            cache.setAccessible(true);
            ((Map<?, ?>) cache.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A command's answer: its resolved value, or its rejection code. */
    public static final class Answer {
        public Object value;
        public String error;
        public volatile boolean done;

        public JSONObject json() {
            if (error != null) throw new AssertionError("rejected: " + error);
            return (JSONObject) value;
        }

        @Override
        public String toString() {
            return error != null ? "rejected: " + error : String.valueOf(JSONObject.wrap(value));
        }
    }

    /** Sends one command with the store folder filled in, and runs Android until it answers. */
    public Answer send(String command, JSONObject args) {
        try {
            JSObject json = new JSObject(args.toString());
            if (!json.has("storePath")) json.put("storePath", store.getPath());
            Answer answer = new Answer();
            Invoke invoke = new Invoke(command, json, (value, error) -> {
                answer.value = value;
                answer.error = error;
                answer.done = true;
            });
            PluginManager.instance.runCommand(PLUGIN, invoke);
            if (!pump(() -> answer.done, 30000)) throw new AssertionError(command + " did not answer");
            return answer;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public Answer send(String command, String args) {
        try {
            return send(command, new JSONObject(args));
        } catch (org.json.JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** Runs Android's side until done holds (then until nothing more happens) or the time is out. */
    public boolean pump(BooleanSupplier done, long timeoutMillis) {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            boolean acted = answerPickers() | startServices() | runJobs();
            if (acted) lastActed = System.currentTimeMillis();
            if (!acted && done.getAsBoolean()) return true;
            if (System.currentTimeMillis() > end) return false;
            try {
                Thread.sleep(acted ? 1 : 10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
    }

    /** Waits until the transfer services have stopped, no job runs and nothing happened for a second. */
    public boolean settle(long timeoutMillis) {
        try {
            // Commands hand background steps to the schedulers' threads: those run first.
            NativeDownloadScheduler.executor.submit(() -> { }).get();
            NativeUploadScheduler.executor.submit(() -> { }).get();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        lastActed = System.currentTimeMillis();
        return pump(() -> {
            if (System.currentTimeMillis() - lastActed < 1000) return false;
            for (Map.Entry<Class<?>, ServiceController<? extends Service>> entry : services.entrySet()) {
                if (entry.getKey() != NativeRecordingService.class) return false;
            }
            for (JobService job : jobs.values()) {
                if (!shadowOf(job).getIsJobFinished()) return false;
            }
            return true;
        }, timeoutMillis);
    }

    private boolean answerPickers() {
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        if (started == null) return false;
        if (started.requestCode < 0) return true; // started without asking for a result
        Intent request = started.intent;
        Intent data = null;
        int result = Activity.RESULT_CANCELED;
        try {
            String action = String.valueOf(request.getAction());
            if (action.equals(PackageManager.ACTION_REQUEST_PERMISSIONS)) {
                // A permission prompt, answered as the user would: allowed unless denied here.
                String[] names = request.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
                int[] results = new int[names.length];
                for (int i = 0; i < names.length; i++) {
                    boolean allow = !denied.contains(names[i]);
                    if (allow) shadowOf(app).grantPermissions(names[i]);
                    else shadowOf(app).denyPermissions(names[i]);
                    results[i] = allow ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
                }
                result = Activity.RESULT_OK;
                data = new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
                        .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results);
            } else if (pick != null) {
                result = Activity.RESULT_OK;
                if (action.equals(MediaStore.ACTION_IMAGE_CAPTURE)) {
                    Uri output = request.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri.class);
                    try (OutputStream out = app.getContentResolver().openOutputStream(output)) {
                        out.write(Files.readAllBytes(pick.toPath()));
                    }
                } else if (action.equals(Intent.ACTION_OPEN_DOCUMENT_TREE)) {
                    data = new Intent().setData(documents.tree(pick)).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                            | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
                } else if (action.equals(Intent.ACTION_CREATE_DOCUMENT)) {
                    File created = new File(pick, request.getStringExtra(Intent.EXTRA_TITLE));
                    created.createNewFile();
                    data = new Intent().setData(documents.document(created));
                } else {
                    data = new Intent().setData(documents.document(pick));
                }
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        shadowOf(activity).receiveResult(request, result, data);
        return true;
    }

    private boolean startServices() {
        boolean acted = false;
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            acted = true;
            Class<? extends Service> type = serviceClass(intent.getComponent());
            ServiceController<? extends Service> service = services.get(type);
            if (service == null) {
                service = Robolectric.buildService(type, intent).create();
                services.put(type, service);
            }
            service.withIntent(intent).startCommand(0, ++startId);
        }
        while ((intent = shadowOf(app).getNextStoppedService()) != null) {
            acted |= stop(serviceClass(intent.getComponent()));
        }
        for (Class<?> type : new ArrayList<>(services.keySet())) {
            if (shadowOf(services.get(type).get()).isStoppedBySelf()) acted |= stop(type);
        }
        return acted;
    }

    private boolean stop(Class<?> type) {
        ServiceController<? extends Service> service = services.remove(type);
        if (service == null) return false;
        service.destroy();
        return true;
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Service> serviceClass(ComponentName component) {
        try {
            return (Class<? extends Service>) Class.forName(component.getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private boolean runJobs() {
        JobScheduler scheduler = app.getSystemService(JobScheduler.class);
        boolean acted = false;
        for (JobInfo info : scheduler.getAllPendingJobs()) {
            if (lastJob.get(info.getId()) == info) continue;
            JobService running = jobs.get(info.getId());
            if (running != null && !shadowOf(running).getIsJobFinished()) continue;
            lastJob.put(info.getId(), info);
            if (!info.isPeriodic()) scheduler.cancel(info.getId());
            JobService job = (JobService) Robolectric.buildService(serviceClass(info.getService())).create().get();
            jobs.put(info.getId(), job);
            jobsRun.add(info);
            job.onStartJob(parameters(info.getId()));
            acted = true;
        }
        return acted;
    }

    /** JobParameters has no public constructor: its widest one is called with the job id. */
    private static JobParameters parameters(int jobId) {
        try {
            Constructor<?> widest = null;
            for (Constructor<?> c : JobParameters.class.getDeclaredConstructors()) {
                if (widest == null || c.getParameterCount() > widest.getParameterCount()) widest = c;
            }
            Class<?>[] types = widest.getParameterTypes();
            Object[] values = new Object[types.length];
            boolean idSet = false;
            for (int i = 0; i < types.length; i++) {
                if (types[i] == int.class) {
                    values[i] = idSet ? 0 : jobId;
                    idSet = true;
                } else if (types[i] == boolean.class) {
                    values[i] = false;
                } else if (types[i] == long.class) {
                    values[i] = 0L;
                }
            }
            widest.setAccessible(true);
            return (JobParameters) widest.newInstance(values);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Stands in for the microphone: appends bytes to the recording's blob. */
    public void writeAudio(String recordingId, int bytes) throws java.io.IOException {
        Files.write(NativeMediaFiles.blobFile(store, recordingId).toPath(), new byte[bytes],
                java.nio.file.StandardOpenOption.CREATE, java.nio.file.StandardOpenOption.APPEND);
    }

    /** All the permissions the app asks for, granted, as a user who allowed them before. */
    public void grantAll() {
        for (String permission : new String[] {Manifest.permission.RECORD_AUDIO,
                Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.CAMERA}) {
            if (!denied.contains(permission)) shadowOf(app).grantPermissions(permission);
        }
    }
}
