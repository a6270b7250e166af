/*
 * Checks helper code under Robolectric. The first test runs a ScopedExecutor through a delegate
 * that only stores tasks, to show which tasks still run after shutdown. The second calls each
 * static factory and builder once and reads the given values back.
 */
package com.bravarex.nikokeyboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;

import android.adservices.common.AdData;
import android.adservices.customaudience.TrustedBiddingData;
import android.adservices.measurement.WebSourceParams;
import android.adservices.measurement.WebSourceRegistrationRequest;
import android.adservices.measurement.WebTriggerParams;
import android.adservices.measurement.WebTriggerRegistrationRequest;
import android.net.Uri;

import com.bravarex.nikokeyboard.Barcode.ScopedExecutor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.FileSystemException;
import java.util.ArrayList;
import java.util.List;

import fileerrors.FileSystemErrorFactory;
import fileerrors.FileSystemErrors;
import fileerrors.FileSystemLoopErrors;
import fileerrors.NoSuchFileErrors;
import miroren.DeletionRequestBuilders;
import miroren.WebSourceParamsBuilders;
import miroren.WebSourceRegistrationBuilders;
import miroren.WebTriggerParamsBuilders;
import miroren.WebTriggerRegistrationBuilders;
import ralberix.AdDataBuilders;
import ralberix.TrustedBiddingDataBuilders;

@RunWith(RobolectricTestRunner.class)
public class LibraryTest {

    @Test
    public void scopedExecutorDropsWorkAfterShutdown() {
        // The delegate only stores tasks, so the test itself decides when each wrapped task runs.
        List<Runnable> delegate = new ArrayList<>();
        List<String> ran = new ArrayList<>();
        ScopedExecutor executor = new ScopedExecutor(delegate::add);
        executor.execute(() -> ran.add("before"));
        delegate.get(0).run();
        executor.execute(() -> ran.add("queued before shutdown"));
        // The second task is already stored but not yet run when shutdown happens.
        executor.shutdown();
        executor.execute(() -> ran.add("after"));
        // This re-runs both stored tasks, including the first. Since neither adds anything now,
        // the wrapper checks shutdown when a task runs, not only when it is submitted.
        delegate.forEach(Runnable::run);
        assertEquals(List.of("before"), ran);
        // Two stored tasks rather than three show that the task submitted after shutdown never
        // reached the delegate.
        assertEquals(2, delegate.size());
    }

    @Test
    public void factoriesReturnWhatTheyAreGiven() {
        // FileSystemException builds its message as file, " -> ", other file, ": ", reason, so the
        // arguments must arrive in this order.
        FileSystemException detailed = FileSystemErrors.newFileSystemExceptionDetailed("a.txt", "b.txt", "busy");
        assertEquals("a.txt -> b.txt: busy", detailed.getMessage());
        assertEquals("gone", FileSystemErrorFactory.newFileSystemException("gone").getFile());
        assertEquals("loop", FileSystemLoopErrors.newFileSystemLoopException("loop").getFile());
        assertEquals("c.txt", NoSuchFileErrors.newNoSuchFileException("c.txt", null, "missing").getFile());

        Uri uri = Uri.parse("https://example.com/register");
        Uri origin = Uri.parse("https://example.com");
        // Distinct objects from two calls show that each call makes a fresh builder.
        assertNotSame(DeletionRequestBuilders.newDeletionRequestBuilder(), DeletionRequestBuilders.newDeletionRequestBuilder());
        WebSourceParams source = WebSourceParamsBuilders.newWebSourceParamsBuilder(uri).build();
        assertEquals(uri, source.getRegistrationUri());
        WebSourceRegistrationRequest sourceRequest = WebSourceRegistrationBuilders.newWebSourceRegistrationBuilder(List.of(source), origin).build();
        assertEquals(origin, sourceRequest.getTopOriginUri());
        WebTriggerParams trigger = WebTriggerParamsBuilders.newWebTriggerParamsBuilder(uri).build();
        WebTriggerRegistrationRequest triggerRequest = WebTriggerRegistrationBuilders.newWebTriggerRegistrationBuilder(List.of(trigger), origin).build();
        assertEquals(List.of(trigger), triggerRequest.getTriggerParams());

        AdData ad = AdDataBuilders.newAdDataBuilder().setRenderUri(uri).setMetadata("{}").build();
        assertEquals(uri, ad.getRenderUri());
        TrustedBiddingData bidding = TrustedBiddingDataBuilders.newTrustedBiddingDataBuilder()
                .setTrustedBiddingUri(uri).setTrustedBiddingKeys(List.of("key")).build();
        assertEquals(List.of("key"), bidding.getTrustedBiddingKeys());
    }
}
