/*
 * Hooks the Play application lifecycle for the license server. On start it logs the environment,
 * refuses in production to run beside a second instance, migrates data, loads default data and,
 * outside tests, schedules the background jobs on one shared single-threaded scheduler. Each
 * request passes an IP-subnet filter for GUI paths and then an activation check that redirects to
 * the activation page. Unmatched paths are checked against access tokens before a 404 page is
 * shown. The same scheduler also runs the one-off work handed in through the static send and
 * scheduleOnce methods, and onStop shuts it down.
 */
package com.talnolio.ls;

import com.talnolio.ls.commons.ActivationStore;
import com.talnolio.ls.commons.DefaultData;
import com.talnolio.ls.commons.Version;
import com.talnolio.ls.dto.reporting.ReportMessage;
import com.talnolio.ls.jobs.DataMigratorJob;
import com.talnolio.ls.jobs.DataPurgerJob;
import com.talnolio.ls.jobs.DatabaseCleanupJob;
import com.talnolio.ls.jobs.EventMessengerJob;
import com.talnolio.ls.jobs.ExpiringLicenseMailerJob;
import com.talnolio.ls.jobs.FailoverCheckPrimaryStatusJob;
import com.talnolio.ls.jobs.FailoverImportPrimaryDataJob;
import com.talnolio.ls.jobs.FailoverStatusMonitorJob;
import com.talnolio.ls.jobs.IdentifyEventMessengerJob;
import com.talnolio.ls.jobs.LatestVersionCheckerJob;
import com.talnolio.ls.jobs.LeaseExpiratorJob;
import com.talnolio.ls.jobs.LicenseInvalidatorJob;
import com.talnolio.ls.jobs.MigrateTo211Job;
import com.talnolio.ls.jobs.MigrateTo3Job;
import com.talnolio.ls.jobs.RebelClientConfirmationExpiratorJob;
import com.talnolio.ls.jobs.RedeploysSamplerJob;
import com.talnolio.ls.jobs.SampleAggregatorJob;
import com.talnolio.ls.jobs.SeatsSamplerJob;
import com.talnolio.ls.jobs.ServerStatusLoggerJob;
import com.talnolio.ls.jobs.StatisticsEventMessengerJob;
import com.talnolio.ls.service.FailoverManager;
import com.talnolio.ls.util.CalendarUtil;
import com.talnolio.ls.util.IpUtil;
import com.talnolio.ls.util.MockMessenger;
import com.talnolio.ls.util.NetworkUtil;
import com.talnolio.ls.util.VerboseRunnable;

import controllers.Activation;
import controllers.routes;

import java.io.IOException;
import java.lang.reflect.Method;
import java.net.BindException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import models.AccessToken;
import models.Setting;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import play.Application;
import play.GlobalSettings;
import play.Play;
import play.core.enhancers.PropertiesEnhancer;
import play.libs.F;
import play.mvc.Action;
import play.mvc.Http;
import play.mvc.Result;
import play.mvc.Results;

import views.html.actionNotFound;
import views.html.tokens.tokenNotFound;

@PropertiesEnhancer.GeneratedAccessor
@PropertiesEnhancer.RewrittenAccessor
public class Global extends GlobalSettings implements Constants {

	private static final Logger log = LoggerFactory.getLogger(Global.class);

	/**
	 * Holds the loopback socket bound by assertSingleInstance; it is assigned but never closed
	 * here, so the port stays bound while the process runs.
	 */
	private static ServerSocket securitySocket;

	/**
	 * One thread runs every scheduled job and every one-off send, so tasks never run at the same
	 * time. A long job delays all others, and a fixed-rate task that overruns its period starts
	 * its next run late rather than overlapping. Being static, it is shared by every Global
	 * instance and the static helpers.
	 */
	private static final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();

	public Global() {
		log.debug("Created instance of Global");
	}

	@Override
	public void beforeStart(Application application) {
		if (!Play.application().isTest()) {
			log.info("Data directory = " + application.configuration().getString("rebel.ls.dataDir"));
			log.info("Database full url = " + application.configuration().getString("db.default.url"));
			log.info("NB! If this is the first execution of a new License Server version, please give Liquibase some time to upgrade the schema!");
		}
	}

	@Override
	public void onStart(Application application) {
		log.info("Starting License Server {} application in {} mode (LS GUID {}).", Version.getVersion(), getApplicationModeString(), Setting.getLsGuid());
		if (Play.application().isProd()) {
			log.info("os.name = {}", System.getProperty("os.name"));
			log.info("java.version = {}", System.getProperty("java.version"));
			log.info("java.vendor = {}", System.getProperty("java.vendor"));
			log.info("java.specification.version = {}", System.getProperty("java.specification.version"));
		}
		if (Play.application().isProd()) {
			// May call System.exit(1) before any migration touches data.
			assertSingleInstance();
		}
		// The migration runs synchronously on the startup thread, so default data loading and the
		// scheduled jobs only start after it finishes.
		new DataMigratorJob().run();
		// Boolean.valueOf on a missing property yields false. The two checks are independent, so a
		// production server started with ls.headless=true loads both development and production
		// defaults.
		if (Play.application().isDev() || Boolean.valueOf(System.getProperty("ls.headless"))) {
			DefaultData.loadDevelopment();
		}
		if (Play.application().isProd()) {
			DefaultData.loadProduction();
		}
		// Tests get no background jobs at all.
		if (!Play.application().isTest()) {
			scheduleJobs();
		}
	}

	@Override
	public void onStop(Application app) {
		if (!Play.application().isTest()) {
			log.warn("License Server application is shutting down ..");
		}
		if (Play.application().isTest()) {
			// Resetting the activation store keeps one test application's activation state from
			// carrying into the next.
			ActivationStore.reset();
		}
		// shutdownNow interrupts the running job and drops pending runs, including queued one-off
		// messages. The wait is capped at 60 seconds so stopping cannot hang on a job that ignores
		// interruption. The executor is static and final, so it cannot take tasks after this.
		scheduler.shutdownNow();
		try {
			scheduler.awaitTermination(60, TimeUnit.SECONDS);
		} catch (InterruptedException e) {
			// Restoring the interrupt flag lets code further up the stop sequence see the
			// interruption.
			Thread.currentThread().interrupt();
		}
		if (!Play.application().isTest()) {
			// make sure that the application log clearly states the moment these actions are done
			log.warn("Play! shutdown actions are complete. HOLD ON FOR A COUPLE OF SECONDS WHILE THE DATABASE IS BEING COMPACTED!");
		}
	}

	/**
	 * The IP filter answers 403 before the activation check runs. Only a request passing both
	 * checks reaches the real action through super.onRequest; the returned Action.Simple instances
	 * replace the controller action entirely.
	 */
	public Action onRequest(Http.Request request, Method action) {
		log.debug("onRequest [" + request + "] from IP {}", request.remoteAddress());
		String remoteAddress = request.remoteAddress();
		List<String> subnetMasks = Setting.getIpRestrictionSubnets();

		if (!NetworkUtil.isLocalhost(remoteAddress) && !subnetMasks.isEmpty() && !request.uri().startsWith("/api/")
				&& !request.uri().startsWith("/jrebel/")) {
			if (!IpUtil.isIpInRanges(remoteAddress, subnetMasks)) {
				return new Action.Simple() {
					@Override
					public F.Promise<Result> call(Http.Context ctx) throws Throwable {
						// This request shadows the outer parameter and is read from the context at
						// call time.
						Http.Request request = ctx.request();
						log.info("Forbidden GUI request from remote address " + request.remoteAddress() + " to path " + request.path());
						return F.Promise.pure((Result) Results.forbidden("Unaccepted IP address"));
					}
				};
			}
		}

		// Activation is required except for paths containing "shutdown", for actions declared in
		// the Activation controller, or when the store is valid or disabled for tests. Without the
		// controller exclusion, the redirect target would itself redirect again.
		if (!request.path().contains("shutdown") && !action.getDeclaringClass().equals(Activation.class) && !ActivationStore.isValid()
				&& !ActivationStore.isDisabledForTest()) {
			return new Action.Simple() {
				public F.Promise<Result> call(Http.Context ctx) throws Throwable {
					return F.Promise.pure((Result) Results.redirect(routes.Activation.index()));
				}
			};
		}

		return super.onRequest(request, action);
	}

	@Override
	public F.Promise<Result> onHandlerNotFound(Http.RequestHeader request) {
		// check if it is a token request
		final String path = request.path();
		String pathWithoutSlash = removeLeadingSlash(path);
		// The path is looked up with its leading slash removed, so "/abc" is queried as "abc". A
		// known token gets a 200 tokenNotFound page, and anything else gets a 404 page.
		AccessToken token = AccessToken.findByToken(pathWithoutSlash);
		if (token != null) {
			return F.Promise.<Result> pure(Results.ok(tokenNotFound.render(request)));
		} else {
			return F.Promise.<Result> pure(Results.notFound(actionNotFound.render(request)));
		}
	}

	/**
	 * Looked up by name on each call, so logging configuration can route performance output on its
	 * own.
	 */
	public static Logger getPerformanceLogger() {
		return LoggerFactory.getLogger("rebel.ls2.performance");
	}

	/**
	 * Uses a loopback-only listening socket on port 15359: a second process fails to bind, gets
	 * BindException and exits with status 1, and any other I/O failure also exits. Setting the
	 * system property rebel.ls.ignoreDuplicate=true skips the check.
	 */
	private void assertSingleInstance() {
		boolean ignoreDuplicate = Boolean.valueOf(System.getProperty("rebel.ls.ignoreDuplicate"));
		if (ignoreDuplicate) {
			log.debug("Skipping duplicate instance check");
			return;
		}
		try {
			securitySocket = new ServerSocket(15359, 0, InetAddress.getByAddress(new byte[] { 127, 0, 0, 1 }));
		} catch (BindException e) {
			log.error("Another instance of the application is already running.");
			System.exit(1);
		} catch (IOException e) {
			log.error("Startup failed: {}", e.getMessage());
			System.exit(1);
		}
	}

	private void scheduleJobs() {
		// Jobs with zero delay start at once and queue on the single thread in submission order.
		scheduler.scheduleAtFixedRate(new VerboseRunnable(LicenseInvalidatorJob.getInstance()), 0, 30, TimeUnit.MINUTES);
		scheduler.scheduleAtFixedRate(new VerboseRunnable(LeaseExpiratorJob.getInstance()), 0, 1, TimeUnit.MINUTES);
		scheduler.scheduleAtFixedRate(new VerboseRunnable(RebelClientConfirmationExpiratorJob.getInstance()), 0, 1, TimeUnit.MINUTES);

		if (!Configuration.isDisableChartsJobs()) {
			// Now plus one hour, truncated to hours, gives the next full hour, and msFromSevenPM
			// is the gap to it. Example: started at 14:20, the target is 15:00 and the gap is 40
			// minutes.
			final Calendar sevenpm = CalendarUtil.truncateToHours(CalendarUtil.getNowPlusTimeInterval(Calendar.HOUR_OF_DAY, 1));
			final long msFromSevenPM = sevenpm.getTimeInMillis() - Calendar.getInstance().getTimeInMillis();

			final long threeMinutesInMillis = 1000 * 60 * 3;
			final long fiveMinutesInMillis = 1000 * 60 * 5;
			final long tenMinutesInMillis = 1000 * 60 * 10;
			final long oneHourInMillis = 1000 * 60 * 60;

			// Offsets of 3, 5 and 10 minutes past the hour order the seats sampler, redeploys
			// sampler and aggregator, so each hour the aggregator runs after both samplers.
			// Example: started at 14:20, they first run at 15:03, 15:05 and 15:10, then hourly.
			final long nextSeatsSamplerJobRun = msFromSevenPM + threeMinutesInMillis;
			final long msFromSevenPMFirstRedeploysSampler = msFromSevenPM + fiveMinutesInMillis;
			final long msFromSevenPMFirstSampleAggregator = msFromSevenPM + tenMinutesInMillis;

			Calendar execTime = Calendar.getInstance();
			// The delay is at most about 70 minutes of milliseconds, well within int range for the
			// cast.
			execTime.add(Calendar.MILLISECOND, (int) nextSeatsSamplerJobRun);
			log.info("ChartsJobs (" + " next fixed rate SeatsSamplerJob execution start = {}, delay millis = {})", new Object[] { CalendarUtil.toStringWithTime(execTime),
					nextSeatsSamplerJobRun });

			execTime = Calendar.getInstance();
			execTime.add(Calendar.MILLISECOND, (int) msFromSevenPMFirstRedeploysSampler);
			log.info("ChartsJobs (" + " next fixed rate RedeploysSamplerJob execution start = {}, delay millis = {})", new Object[] { CalendarUtil.toStringWithTime(execTime),
					msFromSevenPMFirstRedeploysSampler });

			execTime = Calendar.getInstance();
			execTime.add(Calendar.MILLISECOND, (int) msFromSevenPMFirstSampleAggregator);
			log.info("ChartsJobs (" + " next fixed rate SampleAggregatorJob execution start = {}, delay millis = {})", new Object[] { CalendarUtil.toStringWithTime(execTime),
					msFromSevenPMFirstSampleAggregator });

			VerboseRunnable seatsRunnable = new VerboseRunnable(SeatsSamplerJob.getInstance());
			scheduler.scheduleAtFixedRate(seatsRunnable, nextSeatsSamplerJobRun, oneHourInMillis, TimeUnit.MILLISECONDS);
			VerboseRunnable redeploysRunnable = new VerboseRunnable(RedeploysSamplerJob.getInstance());
			scheduler.scheduleAtFixedRate(redeploysRunnable, msFromSevenPMFirstRedeploysSampler, oneHourInMillis, TimeUnit.MILLISECONDS);
			VerboseRunnable aggregatorRunnable = new VerboseRunnable(SampleAggregatorJob.getInstance());
			scheduler.scheduleAtFixedRate(aggregatorRunnable, msFromSevenPMFirstSampleAggregator, oneHourInMillis, TimeUnit.MILLISECONDS);
			// issue a "catch-up" run if the next full hour is further away than the job's offset
			if (msFromSevenPM > threeMinutesInMillis) {
				Calendar exec = Calendar.getInstance();
				exec.add(Calendar.MILLISECOND, (int) threeMinutesInMillis);
				log.info("ChartsJobs (" + " next SeatsSamplerJob execution start = {}, delay millis = {})", new Object[] { CalendarUtil.toStringWithTime(exec), threeMinutesInMillis });
				// For a 14:20 start, the 40-minute gap exceeds 3 minutes, so an extra seats sample
				// runs at 14:23. A 14:58 start has a 2-minute gap and gets none, since the
				// fixed-rate run follows at 15:01.
				scheduler.schedule(seatsRunnable, threeMinutesInMillis, TimeUnit.MILLISECONDS);
			}
			if (msFromSevenPM > fiveMinutesInMillis) {
				Calendar exec = Calendar.getInstance();
				exec.add(Calendar.MILLISECOND, (int) fiveMinutesInMillis);
				log.info("ChartsJobs (" + " next RedeploysSamplerJob execution start = {}, delay millis = {})", new Object[] { CalendarUtil.toStringWithTime(exec), fiveMinutesInMillis });
				scheduler.schedule(redeploysRunnable, fiveMinutesInMillis, TimeUnit.MILLISECONDS);
			}
			// Same rule for the aggregator: a 14:55 start has a 5-minute gap, so it skips the
			// extra run and waits for 15:10.
			if (msFromSevenPM > tenMinutesInMillis) {
				Calendar exec = Calendar.getInstance();
				exec.add(Calendar.MILLISECOND, (int) tenMinutesInMillis);
				log.info("ChartsJobs (" + " next SampleAggregatorJob execution start = {}, delay millis = {})", new Object[] { CalendarUtil.toStringWithTime(exec), tenMinutesInMillis });
				scheduler.schedule(aggregatorRunnable, tenMinutesInMillis, TimeUnit.MILLISECONDS);
			}
		} else {
			// Only a warning; no chart sampling or aggregation jobs are scheduled in this case.
			log.warn(
					"WARNING!! You are running with the background jobs preparing data for statistics charts DISABLED! Charts will not be able to show you the new usage data!");
		}

		// Purging first runs 5 minutes after startup, then every 15 minutes.
		scheduler.scheduleAtFixedRate(new VerboseRunnable(DataPurgerJob.getInstance()), 5, 15, TimeUnit.MINUTES);
		scheduler.scheduleAtFixedRate(new VerboseRunnable(DatabaseCleanupJob.getInstance()), 1, 4320, TimeUnit.MINUTES); // check every 3 days

		scheduler.scheduleAtFixedRate(new VerboseRunnable(new LatestVersionCheckerJob()), 0, 15, TimeUnit.MINUTES);

		// Failover is checked only once, when jobs are scheduled at startup, so enabling it later
		// adds no failover jobs while this scheduler runs.
		if (FailoverManager.isFailoverEnabled()) {
			scheduler.scheduleAtFixedRate(new VerboseRunnable(FailoverCheckPrimaryStatusJob.getInstance()), 30, 60, TimeUnit.SECONDS);
			scheduler.scheduleAtFixedRate(new VerboseRunnable(FailoverImportPrimaryDataJob.getInstance()), 5, 60, TimeUnit.MINUTES);
			scheduler.scheduleAtFixedRate(new VerboseRunnable(FailoverStatusMonitorJob.getInstance()), 90, 15, TimeUnit.SECONDS);
		}

		int executionIntervalInSeconds;

		if (Play.application().isDev()) {
			// for development purposes we are running it 12 times an hour
			executionIntervalInSeconds = 300;
		} else {
			executionIntervalInSeconds = 3600;
		}
		// First run 85 seconds after startup, then every 300 seconds in development or 3600
		// seconds otherwise.
		scheduler.scheduleAtFixedRate(new VerboseRunnable(ServerStatusLoggerJob.getInstance()), 85, executionIntervalInSeconds, TimeUnit.SECONDS);

		// check every 4 hours
		scheduler.scheduleAtFixedRate(new VerboseRunnable(new ExpiringLicenseMailerJob()), 1, 240, TimeUnit.MINUTES);

		// 5 minutes after startup & daily
		scheduler.scheduleAtFixedRate(new VerboseRunnable(IdentifyEventMessengerJob.getInstance()), 5, 1440, TimeUnit.MINUTES);

		// 30 minutes after startup & daily
		scheduler.scheduleAtFixedRate(new VerboseRunnable(StatisticsEventMessengerJob.getInstance()), 30, 1440, TimeUnit.MINUTES);

		// 10 seconds after startup & every 1 minutes
		scheduler.scheduleAtFixedRate(new VerboseRunnable(MigrateTo211Job.getInstance()), 10, 60, TimeUnit.SECONDS);

		// run only 3.0 migration as long as it has not been completed successfully
		if (!Configuration.isVersion3MigrationsComplete()) {
			// 20 seconds after startup & every 1 minutes
			scheduler.scheduleAtFixedRate(new VerboseRunnable(MigrateTo3Job.getInstance()), 20, 60, TimeUnit.SECONDS);
		}
	}

	public static void sendIdentifyMessage() {
		// In production the job is queued 100 ms ahead on the shared scheduler, so the caller does
		// not wait for it. It runs after whatever task currently holds the thread. Other modes
		// call MockMessenger synchronously.
		if (Play.application().isProd()) {
			scheduler.schedule(new VerboseRunnable(IdentifyEventMessengerJob.getInstance()), 100, TimeUnit.MILLISECONDS);
		} else {
			MockMessenger.getInstance().sendIdentifyMessage();
		}
	}

	public static void sendTrackingMessage(final ReportMessage message) {
		if (Play.application().isProd()) {
			// The same deferral as the identify message, wrapping the given report message in its
			// own job.
			scheduler.schedule(new VerboseRunnable(new EventMessengerJob(message)), 100, TimeUnit.MILLISECONDS);
		} else {
			MockMessenger.getInstance().sendEventMessage(message);
		}
	}

	private static String getApplicationModeString() {
		if (Play.application().isProd()) {
			return "production";
		} else if (Play.application().isTest()) {
			return "test";
		}
		// Any mode other than production or test is reported as development.
		return "development";
	}

	private static String removeLeadingSlash(String input) {
		if (input == null) {
			return null;
		}
		// Only one slash is removed, so "//a" becomes "/a"; a null path returns null.
		if (input.startsWith("/")) {
			return (String) input.subSequence(1, input.length());
		}
		return input;
	}

	public static void scheduleOnce(Runnable r, long afterDelay, java.util.concurrent.TimeUnit tu) {
		// The task shares the single scheduler thread with every background job, and the returned
		// future is discarded, so callers cannot cancel it.
		scheduler.schedule(r, afterDelay, tu);
	}
}
