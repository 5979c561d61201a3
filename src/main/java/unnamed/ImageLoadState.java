/*
 * Handles the result of one image load and its retries, either through a RetryHolder (kind 0) or
 * through tags stored on the ImageView itself (any other kind). onLoaded stops the loading
 * animation and clears the retry count, and retry schedules another attempt with a doubling delay,
 * up to five times. Both methods first compare the URL this load was for with the one now wanted,
 * so a stale result or failure does not disturb a newer load.
 */
package unnamed;

import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;

import google.android.a1.R;

import kotlin.jvm.internal.Intrinsics;

public final class ImageLoadState {

    /**
     * 0 selects the RetryHolder path; any other value selects the view-tag path, and each method
     * casts target and drawable according to it.
     */
    public final int kind;
    public final Object target;
    /**
     * The URL this load was started for; it is compared with the holder's url or the view's URL
     * tag to detect a stale load.
     */
    public final String url;
    public final Drawable drawable;

    public ImageLoadState(Object target, String url, Drawable drawable, int kind) {
        this.kind = kind;
        this.target = target;
        this.url = url;
        this.drawable = drawable;
    }

    public final void onLoaded(Object result) {
        switch (kind) {
            case 0: {
                Drawable drawable = (Drawable) result;
                RetryHolder holder = (RetryHolder) target;
                AnimatableDrawable animatable = (AnimatableDrawable) this.drawable;
                animatable.stop();
                String currentUrl = (String) holder.url;
                ImageView image = (ImageView) holder.view;
                // Retries are reset and the image posted only when the holder still wants this
                // URL; the animation is stopped either way.
                if (Intrinsics.areEqual(currentUrl, url)) {
                    holder.retryCount = 0;
                    image.post(new DelayedAction(12, holder, drawable));
                    image.setVisibility(View.VISIBLE);
                }
                break;
            }
            default: {
                Drawable loaded = (Drawable) result;
                ImageView view = (ImageView) target;
                Animatable animation = drawable instanceof Animatable
                ? (Animatable) drawable : null;
                if (animation != null) animation.stop();
                // This path checks no URL, and it clears both the retry count and the failed flag
                // on the view.
                view.setTag(R.id.image_loader_retry_count_tag, Integer.valueOf(0));
                view.setTag(R.id.image_loader_failed_tag, Boolean.valueOf(false));
                break;
            }
        }
    }

    public final void retry() {
        switch (kind) {
            case 0: {
                AnimatableDrawable animatable = (AnimatableDrawable) drawable;
                RetryHolder holder = (RetryHolder) target;

                // A failure for a URL the holder no longer wants only stops the animation and
                // schedules nothing.
                if (!Intrinsics.areEqual(holder.url, url)) {
                    animatable.stop();
                    break;
                }

                int count = holder.retryCount;
                // The count is raised before the delay is worked out, so the retries wait 2, 4, 8,
                // 16 and 16 seconds for counts 1 to 5; a sixth failure, seen with a count of 5,
                // stops the animation and resets the holder.
                if (count < 5) {
                    count++;
                    holder.retryCount = count;

                    // Exponential backoff, capped at 16 seconds
                    long delay = count > 0
                            ? (1000L * (1L << Math.min(count, 4)))
                            : 1000L;

                    View view = (ImageView) holder.view;
                    view.postDelayed(new DelayedAction(13, holder, url), delay);
                    break;
                }

                animatable.stop();
                holder.reset();
                break;
            }
            default: {
                ImageView view = (ImageView) target;

                Object tag = view.getTag(R.id.image_loader_url_tag);
                if (!Intrinsics.areEqual(tag, url)) {
                    Animatable animation = drawable instanceof Animatable
                            ? (Animatable) drawable : null;
                    if (animation != null) animation.stop();
                    break;
                }

                Object countTag = view.getTag(R.id.image_loader_retry_count_tag);
                // A missing or non-Integer tag counts as 0 retries.
                int retryCount = countTag instanceof Integer ? (Integer) countTag : 0;

                // Here the delay uses the count from before the increment, so the retries wait 1,
                // 2, 4, 8 and 16 seconds for stored counts 0 to 4.
                if (retryCount < 5) {
                    view.setTag(R.id.image_loader_retry_count_tag, Integer.valueOf(retryCount + 1));

                    // Exponential backoff, capped at 16 seconds
                    long delay = retryCount > 0
                            ? (1000L * (1L << Math.min(retryCount, 4)))
                            : 1000L;

                    view.postDelayed(new ImageRetryTask(
                            view, url, drawable, 5), delay);

                } else {
                    // After five retries the count is set back to 0 and the failed tag to true, so
                    // a later onLoaded can clear the failure.
                    view.setTag(R.id.image_loader_retry_count_tag, Integer.valueOf(0));
                    view.setTag(R.id.image_loader_failed_tag, Boolean.valueOf(true));
                    Animatable animation = drawable instanceof Animatable
                            ? (Animatable) drawable : null;
                    if (animation != null) animation.stop();
                }
            }
        }
    }
}
