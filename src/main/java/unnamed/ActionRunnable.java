/*
 * Runs one of many zero-argument callbacks through a single Function0 type, with caseIndex
 * choosing the branch in invoke() and target supplying the object that branch acts on. Most
 * branches forward to one call on the target, such as posting a view event, stopping a service or
 * reading a supplier. The larger branches do more: case 4 handles a successful connection by
 * refreshing indicators, choosing a username, scheduling an identity sync, starting a poll and
 * notifying; case 8 decides whether an update check is still in progress; case 11 shuts down a
 * WorkDatabase. Exceptions from any branch leave invoke() unchanged.
 */
package unnamed;

import android.app.Application;
import android.os.SystemClock;

import androidx.work.impl.WorkDatabase;

import com.dtunnel.framework.sync.DeviceIdentitySyncWorker;
import com.dtunnel.presentation.ui.WebViewActivity;
import com.ssh.service.SshVpnService;
import com.xray.service.XrayVpnService;

import google.android.a1.R;

import java.util.Iterator;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.AdaptedFunctionReference;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

/**
 * One Function0 type serves many callbacks. caseIndex picks the action, and target is cast to the
 * type that case expects. A mismatched pair throws ClassCastException when run.
 */
public final class ActionRunnable extends AdaptedFunctionReference implements Function0 {

  /**
   * The receiver every branch casts to its own type; it is also handed to the superclass as the
   * bound receiver of the reference.
   */
  private final Object target;
  /**
   * Selects the branch in invoke(); values 0 to 28 have their own cases and any other value falls
   * to the default SafeInvoker branch.
   */
  public final int caseIndex;

  /**
   * The first six arguments only describe the reference to AdaptedFunctionReference; behaviour
   * depends on target and caseIndex alone.
   */
  public ActionRunnable(int arity, Object target, Class owner, String name, String signature, int flags, int caseIndex) {
    super(arity, target, owner, name, signature, flags);
    this.target = target;
    this.caseIndex = caseIndex;
  }

  @Override
  public final Object invoke() {
    // Everything caught here is rethrown as the same object through sneakyThrow, so this block
    // changes no exception, checked or not.
    try {
      switch (caseIndex) {
        case 0:
          ((ErrorDisplay) this.target).viewEvents.post(ViewEvents.OpenPageWebView);
          return Unit.INSTANCE;
        case 1: {
          ViewEventSink events = ((ErrorDisplay) this.target).viewEvents;
          MenuType menuType = MenuType.ShowMenu;
          // Cases 1 and 2 match except for the MenuType sent on the sink's channel.
          EventDispatcher.dispatch(events.channel, menuType);
          return Unit.INSTANCE;
        }
        case 2: {
          ViewEventSink events = ((ErrorDisplay) this.target).viewEvents;
          MenuType menuType = MenuType.ShowAdsRewarded;
          EventDispatcher.dispatch(events.channel, menuType);
          return Unit.INSTANCE;
        }
        case 3: {
          // The host is unregistered from its parent's registry first; it is then moved to
          // DESTROYED only if it is not there already, so a repeated call does no second
          // transition.
          LifecycleHost owner = (LifecycleHost) this.target;
          owner.parent.registry().unregister(owner);
          StateRegistry registry = owner.stateRegistry;
          if (registry.state != LifecycleState.DESTROYED) {
            registry.checkThread("setCurrentState");
            registry.moveTo(LifecycleState.DESTROYED);
          }
          return Unit.INSTANCE;
        }
        case 4: {
          ConnectionController controller = (ConnectionController) this.target;
          FeedbackBinding feedbackBinding = controller.binding;
          // The connecting indicator is set before the Connected status, and the connected
          // indicator comes later only if that option is enabled.
          feedbackBinding.setConnectionIndicator(ConnectingState.INSTANCE);
          feedbackBinding.setConnectionIndicator(new StatusIndicator(ConnectionStatus.Connected));
          ConnectionDependencies dependencies = controller.deps;
          SettingsStore settings = dependencies.settings;
          Application application = dependencies.app;
          String serverUsername = settings.getString("CURRENT_USERNAME_SAVE_IN_SERVER");
          // A missing stored name becomes "" so the equals check below can run and will differ
          // from any chosen name.
          if (serverUsername == null) serverUsername = "";
          UserProfile profile = dependencies.profileProvider.get();
          Session session = dependencies.sessionProvider.get();
          String username = null;
          SessionUser sessionUser;
          String sessionEmail;
          if (session != null && (sessionUser = session.user()) != null) {
            sessionEmail = sessionUser.email;
          } else {
            sessionEmail = null;
          }
          String profileUsername = profile.username();
          SessionUser sessionUser2;
          String sessionUsername;
          if (session != null && (sessionUser2 = session.user()) != null) {
            sessionUsername = sessionUser2.username;
          } else {
            sessionUsername = null;
          }
          // First non-blank candidate wins
          Iterator iterator = CollectionsKt.listOf(new String[]{
                  sessionEmail,
                  profileUsername,
                  sessionUsername,
                  profile.email()
          }).iterator();
          while (true) {
            if (!iterator.hasNext()) {
              username = null;
              break;
            }
            Object next = iterator.next();
            String value = (String) next;
            if (value != null && !StringsKt.isBlank(value)) {
              username = value;
              break;
            }
          }
          // For example, with no session email, a blank profile username and session username
          // "bob", the loop skips the null and the blank value and picks "bob"; if all four are
          // null or blank, "unknown" is used.
          if (username == null) username = "unknown";

          // A missing timestamp reads as 0, which the check below treats as invalid and so forces
          // a sync.
          long lastSyncTimestamp = settings.getLong("CURRENT_USERNAME_SYNCED_AT", 0L);
          long currentTimeMillis = System.currentTimeMillis();

          // Resync when the name changed, the timestamp is invalid, or a week has passed
          boolean needsSync = !serverUsername.equals(username) ||
                  lastSyncTimestamp <= 0 || lastSyncTimestamp > currentTimeMillis ||
                  currentTimeMillis - lastSyncTimestamp >= 604800000L;

          // Example: stored "bob", chosen "bob", last sync three days ago gives no sync; a
          // timestamp later than now, say after a clock change, forces one. Only the pending key
          // is written here; the stored server name is left as it was.
          if (needsSync) {
            settings.putString("CURRENT_USERNAME_PENDING_SERVER", username);
            WorkScheduler.schedule(application, DeviceIdentitySyncWorker.class, "DeviceIdentitySyncWorker",
                    1, null, 48);
          }

          if ((Boolean) dependencies.poll.get()) {
            SyncScheduler syncScheduler = dependencies.sync;
            Future<?> future = syncScheduler.future;
            // A new poll starts only when none has been scheduled or the last one has finished, so
            // repeated connections do not stack pollers.
            if (future == null || future.isDone()) {
              ScheduledExecutorService scheduledExecutorService = syncScheduler.executor;
              // The executor is created on first use and stored back, so later polls reuse one
              // thread.
              if (scheduledExecutorService == null) {
                scheduledExecutorService = Executors.newSingleThreadScheduledExecutor(new NamedThreadFactory(9));
                syncScheduler.executor = scheduledExecutorService;
              }
              // The first PollTask runs at once, and after that it repeats with the scheduler's
              // interval in milliseconds between the end of one run and the start of the next.
              syncScheduler.future = scheduledExecutorService.scheduleWithFixedDelay(
                      new PollTask(22, syncScheduler), 0, syncScheduler.interval, TimeUnit.MILLISECONDS);
            }
          }
          NotificationHelper.refresh(application, dependencies.settings, dependencies.notifications);
          if ((Boolean) controller.soundEnabled.get()) controller.soundPlayer.play(R.raw.connected);
          if ((Boolean) controller.connectedIndicatorEnabled.get()) feedbackBinding.setConnectionIndicator(ConnectedState.INSTANCE);
          return Unit.INSTANCE;
        }
        case 5: {
          ConnectionController controller = (ConnectionController) this.target;
          controller.reset();
          return Unit.INSTANCE;
        }
        case 6: {
          ConnectionController controller = (ConnectionController) this.target;
          controller.reset();
          return Unit.INSTANCE;
        }
        case 7: {
          ConnectionController controller = (ConnectionController) this.target;
          FeedbackBinding feedbackBinding2 = controller.binding;
          // The auth-failed path sets the status before the indicator state, the reverse of the
          // order in case 4, and plays its sound only when sound is enabled.
          feedbackBinding2.setConnectionIndicator(new StatusIndicator(ConnectionStatus.AuthFailed));
          feedbackBinding2.setConnectionIndicator(AuthFailedState.INSTANCE);
          if ((Boolean) controller.soundEnabled.get()) controller.soundPlayer.play(R.raw.auth_error);
          return Unit.INSTANCE;
        }
        case 8: {
          FeedbackPresenter feedback = ((ErrorDisplay) this.target).feedback;
          UpdateTimer timer = feedback.timer;
          ActionDispatcher callback = new ActionDispatcher(
                  1, feedback,
                  FeedbackPresenter.class,
                  "setCheckingAppUpdate",
                  "setCheckingAppUpdate(Z)V",
                  0,
                  29
          );

          RetryCounter retryCounter = (RetryCounter) timer.counter;
          // With a count of 3, this call lowers it to 2 and reports true at once; with a count of
          // 1, it drops to 0 and falls through to the timing check; a count already at 0 goes
          // straight to the check.
          if (retryCounter.count > 0) {
            retryCounter.count--;
            if (retryCounter.count > 0){
              callback.invoke(true);
              return Unit.INSTANCE;
            }
          }

          // Remaining time of the 900 ms window since the timer started
          long elapsedRealtime = 900 - (SystemClock.elapsedRealtime() - timer.startedAt);
          if (elapsedRealtime <= 0) {
            callback.invoke(false);
          } else {
            // Any earlier scheduled task is cancelled before the new one is stored, so only one
            // delayed callback stays pending on the timer.
            ConfigRepository.cancel((ScheduledTask) timer.pendingTask);
            timer.pendingTask = ConfigRepository.schedule(elapsedRealtime, new CallbackTask(29, callback, timer));
          }

          return Unit.INSTANCE;
        }
        case 9:
          ((MessageView) this.target).dismiss();
          return Unit.INSTANCE;
        case 10: {
          ErrorDisplay errorDisplay = (ErrorDisplay) this.target;
          VoiceInputHelper voiceInput = errorDisplay.voiceInput;
          AnalyticsLogger.log(AnalyticsLogger.VoiceInteraction, voiceInput.label);
          errorDisplay.viewEvents.post(ViewEvents.OpenVoiceInputSettingsDialog);
          return Unit.INSTANCE;
        }
        case 11: {
          WorkDatabase workDatabase = (WorkDatabase) this.target;
          CoroutineScopeHolder coroutineScopeHolder = workDatabase.coroutineScope;
          if (coroutineScopeHolder == null) {
            Intrinsics.throwUninitializedPropertyAccessException("coroutineScope");
            throw null;
          }
          // The job is looked up in the scope's context under the JOB key; both
          // uninitialized-property branches throw rather than return.
          JobHandle jobHandle = (JobHandle) coroutineScopeHolder.context.get(ContextKeys.JOB);
          // The order is: cancel the job, stop the tracker, then close the connection. Without a job
          // nothing is cancelled or closed, and null is returned instead of Unit.
          if (jobHandle != null) {
            jobHandle.cancel(null);
            workDatabase.stopTracker();
            ConnectionManager connectionManager = workDatabase.connectionManager;
            if (connectionManager != null) {
              connectionManager.closeable.close();
              return Unit.INSTANCE;
            }
            Intrinsics.throwUninitializedPropertyAccessException("connectionManager");
            throw null;
          }
          ErrorReporter.report(coroutineScopeHolder, "Scope cannot be cancelled because it does not have a job: ");
          // Callers of this case get null here, unlike the Unit returned on success.
          return null;
        }
        case 12: {
          return (ProviderResult) ((ProviderSource) this.target).supplier.get();
        }
        case 13: {
          ((SshVpnService) this.target).stopSelf();
          return Unit.INSTANCE;
        }
        case 14: {
          return (ConnectionStatus) ConnectionStateHolder.state.get();
        }
        case 15: {
          ConnectionStateHolder.reset();
          return Unit.INSTANCE;
        }
        case 16: return ((StatusSource) this.target).status.get();
        case 17: {
          ServiceStopper stopper = (ServiceStopper) this.target;
          stopper.stop();
          return Unit.INSTANCE;
        }
        case 18: {
          ServiceStopper stopper2 = (ServiceStopper) this.target;
          stopper2.stop();
          return Unit.INSTANCE;
        }
        case 19: {
          return ((ConfigProvider) this.target).get();
        }
        case 20: {
          ((WebViewActivity) this.target).finish();
          return Unit.INSTANCE;
        }
        case 21: {
          return ((ResultSource) this.target).get();
        }
        case 22: {
          ((ClosableHandle) this.target).close();
          return Unit.INSTANCE;
        }
        case 23: {
          return ((ProviderItem) ((ProviderHolder) this.target).supplier.get()).value;
        }
        case 24: {
          ((TunnelController) this.target).start();
          return Unit.INSTANCE;
        }
        case 25: {
          XrayVpnService service = (XrayVpnService) this.target;
          service.stopVpn();
          return Unit.INSTANCE;
        }
        case 26: {
          XrayVpnService xrayVpnService = (XrayVpnService) this.target;
          xrayVpnService.restartVpn();
          return Unit.INSTANCE;
        }
        case 27: {
          ((XrayVpnService) this.target).stopVpn();
          return Unit.INSTANCE;
        }
        case 28: {
          ((TunnelController) this.target).stop();
          return Unit.INSTANCE;
        }
        default: {
          SafeInvoker safeInvoker = (SafeInvoker) this.target;
          Function0<?> invocable = safeInvoker.invocable;
          // The wrapped function runs only when enabled, and anything it throws is swallowed, so
          // this branch always returns Unit.
          if (safeInvoker.enabled) {
            try {
              invocable.invoke();
            } catch (Throwable unused) {
            }
          }
          return Unit.INSTANCE;
        }
      }
    } catch (Throwable thrown) {
      // Rethrows the original throwable unchanged, whether checked or unchecked.
      throw sneakyThrow(thrown);
    }
  }

  // Rethrows checked exceptions without declaring them
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    // T is inferred as RuntimeException at the call site and the cast is unchecked, so the
    // original object is thrown as it is; the declared return type only lets callers write "throw
    // sneakyThrow(...)".
    throw (T) thrown;
  }
}
