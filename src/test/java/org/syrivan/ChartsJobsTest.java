/*
 * Drives the airport page's chart rows and the main menu's download-favorites action under
 * Robolectric, then checks which PDFs land in the AFD directory and what DownloadService reports.
 * Each test opens a page, finds its DownloadView rows through charts(), clicks them, and runs the
 * started services with AppHost. It then reads the files back. The shadow application's
 * started-activity and started-service queues carry the intents from one step to the next. setUp
 * has to run first: it grants the storage permission, resolves the AFD directory, and registers
 * the pdf type that the view intent needs.
 */
package org.syrivan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.TextView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.syrivan.activities.AirportActivity;
import org.syrivan.aviatool.MainActivity;
import org.syrivan.aviatool.donate.R;
import org.syrivan.downloadmanager.DownloadService;
import org.syrivan.downloadmanager.DownloadView;

/** Job 8: charts of the airport page (download one, all, cancel, open) and "download favorites"; DownloadService's branches. */
@RunWith(RobolectricTestRunner.class)
public class ChartsJobsTest {
    private Application app;
    /**
     * Root of the downloaded charts, laid out as ICAO/ICAO_KIND.pdf; it is resolved again in each
     * setUp.
     */
    private File afd;

    @Before
    public void setUp() {
        AppHost.startServers();
        app = RuntimeEnvironment.getApplication();
        // Downloads need this permission, and the last test revokes it to reach the service's
        // permission branch.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        afd = AviationTools.getInstance(app).getAfdDirectory();
        // Android's own extension table knows PDF; Robolectric's starts empty.
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("pdf", "application/pdf");
    }

    @Test
    public void downloadOneChartThenOpenIt() throws Exception {
        // Page 0 is the page whose infos_linear holds the chart rows that charts() collects.
        AirportActivity activity = AirportPageJobsTest.open("LFPO", 0);
        DownloadView adc = charts(activity).get(0);
        assertEquals("LFPO Aerodrome chart", button(adc).getText().toString());

        // The row has no file on disk, so the click starts a download, and the button stays
        // disabled until the service has run.
        button(adc).performClick();
        assertFalse(button(adc).isEnabled());
        AppHost.runStartedServices();
        // A PDF body begins with "%PDF". Only the clicked ADC chart is fetched, so the same
        // airport's VAC file must still be absent.
        assertTrue(read(new File(afd, "LFPO/LFPO_ADC.pdf")).startsWith("%PDF"));
        assertFalse(new File(afd, "LFPO/LFPO_VAC.pdf").exists());
        assertTrue(button(adc).isEnabled());

        // The file now exists, so a second click opens it instead of downloading it, which is why
        // no service is queued afterwards.
        button(adc).performClick();
        Intent view = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // The chart is handed to the viewer through the app's provider as a content URI, not a
        // file path, together with a read grant.
        assertEquals("content://org.syrivan.aviatool.donate.provider/cache/afd/LFPO/LFPO_ADC.pdf", view.getDataString());
        assertEquals("application/pdf", view.getType());
        assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void downloadAllFetchesTheChartsNotYetOnDisk() throws Exception {
        // VAC is seeded with the text "mine" so that download-all has to skip it; if it were
        // overwritten, the final read would return a PDF header.
        File vac = new File(afd, "LFPN/LFPN_VAC.pdf");
        vac.getParentFile().mkdirs();
        Files.write(vac.toPath(), "mine".getBytes(StandardCharsets.UTF_8));
        AirportActivity activity = AirportPageJobsTest.open("LFPN", 0);
        // One row for ADC and one for VAC.
        assertEquals(2, charts(activity).size());

        shadowOf(activity).clickMenuItem(R.id.menu_download_all);
        AppHost.runStartedServices();
        assertTrue(read(new File(afd, "LFPN/LFPN_ADC.pdf")).startsWith("%PDF"));
        assertEquals("mine", read(vac));
    }

    @Test
    public void cancelStopsTheChartBeingFetched() throws Exception {
        AirportActivity activity = AirportPageJobsTest.open("LFPB", 0);
        DownloadView vac = charts(activity).get(0);
        // Collects the success code of each FINISH broadcast, with -1 standing for a missing
        // extra.
        List<Integer> finished = new ArrayList<>();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if ("FINISH".equals(intent.getStringExtra("type"))) finished.add(intent.getIntExtra("success", -1));
            }
        }, new IntentFilter("org.syrivan.services.DownloadService.BROADCAST"));
        button(vac).performClick();
        vac.findViewById(R.id.download_cancel).performClick();
        // The cancel click re-enables the button and hides the progress bar right away, before any
        // service has run.
        assertTrue(button(vac).isEnabled());
        assertEquals(View.GONE, vac.findViewById(R.id.download_progress).getVisibility());

        // One service gets both requests, the cancel before its worker reaches the download.
        Intent download = shadowOf(app).getNextStartedService();
        Intent cancel = shadowOf(app).getNextStartedService();
        // The service is built by hand, not through AppHost, so that both queued intents reach one
        // instance before its worker handles the first.
        ServiceController<DownloadService> service = Robolectric.buildService(DownloadService.class, download).create();
        // Pausing the worker looper keeps the download command waiting, so the cancel (start id 2)
        // is registered before the download begins.
        Looper worker = ReflectionHelpers.getField(service.get(), "mServiceLooper");
        shadowOf(worker).pause();
        service.startCommand(0, 1).withIntent(cancel).startCommand(0, 2);
        shadowOf(worker).unPause();
        // stopSelf with the last start id 2 means both commands have been handled.
        AppHost.waitFor(() -> shadowOf(service.get()).getStopSelfId() == 2);
        AppHost.idle();
        // Reported as stopped (2), not as downloaded.
        assertEquals(Arrays.asList(2), finished);
        assertFalse(new File(afd, "LFPB/LFPB_VAC.pdf").exists());
        // Neither the finished file nor the partial .download file is left behind.
        assertFalse(new File(afd, "LFPB/LFPB_VAC.pdf.download").exists());
    }

    @Test
    public void downloadFavoritesFetchesTheChartsOfEveryFavorite() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Drains the services that MainActivity's setup started, so that later runs only see the
        // menu's work.
        AppHost.runStartedServices();
        shadowOf(main).clickMenuItem(R.id.menu_download_favorites);
        AppHost.runStartedServices();
        // Two runs are needed before every favorite's charts are on disk.
        AppHost.runStartedServices();
        for (String chart : new String[] {"LFPG/LFPG_ADC", "LFPG/LFPG_VAC", "LFPO/LFPO_ADC", "LFPO/LFPO_VAC",
                "LFPB/LFPB_VAC", "LFPN/LFPN_VAC", "LFPN/LFPN_ADC"})
            assertTrue(chart, read(new File(afd, chart + ".pdf")).startsWith("%PDF"));
        // LFPT is not among the airports fetched here, so even its directory must not be created.
        assertFalse(new File(afd, "LFPT").exists());
    }

    @Test
    public void downloadServiceReportsFailureMissingPermissionAndCancel() throws Exception {
        // User charts live in the user directory rather than under afd, and their row is labelled
        // "User : " plus the file name.
        File mine = new File(AviationTools.getInstance(app).getUserDirectory(), "LFPT_notes.pdf");
        mine.createNewFile();
        AirportActivity activity = AirportPageJobsTest.open("LFPT", 0);
        DownloadView notes = charts(activity).get(1);
        assertEquals("User : LFPT_notes", button(notes).getText().toString());

        // A user chart removed from disk has no address to fetch it from.
        mine.delete();
        button(notes).performClick();
        AppHost.runStartedServices();
        // The toast text doubles as the assertion message, so a failure shows what was actually
        // toasted.
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().startsWith("User : LFPT_notes Error !"));
        assertFalse(mine.exists());
        // The failed row is re-enabled, and the service never recreates the deleted file.
        assertTrue(button(notes).isEnabled());

        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Row 0 of LFPT is its VAC chart, which the denied permission must keep off disk.
        button(charts(activity).get(0)).performClick();
        AppHost.runStartedServices();
        assertEquals("Need write external storage permission !", ShadowToast.getTextOfLatestToast());
        assertFalse(new File(afd, "LFPT/LFPT_VAC.pdf").exists());
        // The row shows the failure, as the notes row does.
        assertEquals(icon(notes), icon(charts(activity).get(0)));

        // The notification's cancel action.
        app.startService(new Intent(app, DownloadService.class).setAction("org.syrivan.services.DownloadService.CANCEL"));
        // The service answers the cancel action with the download_canceled toast.
        AppHost.runStartedServices();
        assertEquals(app.getString(R.string.download_canceled), ShadowToast.getTextOfLatestToast());
    }

    /** The chart rows of the Infos page, once maps.php has answered. */
    private static List<DownloadView> charts(AirportActivity activity) throws Exception {
        // Runs the started services first so that the page's chart request is answered, then polls
        // until at least one row appears.
        AppHost.runStartedServices();
        View infos = activity.findViewById(R.id.infos_linear);
        List<DownloadView> rows = new ArrayList<>();
        AppHost.waitFor(() -> {
            // Cleared on each poll so that rows from an earlier pass are not counted twice.
            rows.clear();
            collect(infos, rows);
            return !rows.isEmpty();
        });
        return rows;
    }

    private static void collect(View view, List<DownloadView> rows) {
        // Walks the tree depth-first in child order, so list indexes follow the on-screen order of
        // the rows.
        if (view instanceof DownloadView) rows.add((DownloadView) view);
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
            collect(((ViewGroup) view).getChildAt(i), rows);
    }

    private static int icon(DownloadView row) {
        // Index 0 is the start drawable. Comparing its source resource id lets two rows with the
        // same status icon compare equal.
        return shadowOf(button(row).getCompoundDrawablesRelative()[0]).getCreatedFromResId();
    }

    private static TextView button(DownloadView row) {
        return row.findViewById(R.id.download_button);
    }

    private static String read(File file) throws Exception {
        // ISO-8859-1 maps each byte to exactly one char, so binary PDF content always decodes, and
        // "%PDF" is matched byte for byte.
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.ISO_8859_1);
    }
}
