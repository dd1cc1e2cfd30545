/*
 * Builds each pager page fresh on request, adds it to the container and returns the view itself as
 * its key, so destroyItem and isViewFromObject work on the view directly. The entered code is held
 * by the CouponBaseView rather than by the page, so a code page that is destroyed and rebuilt
 * comes back with its text.
 */
package app.coupon;

import android.app.Activity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import jp.telbevo.reader.R;

/**
 * The two pages of the coupon dialog's pager: the offer page, whose link moves to the code page,
 * and the code-entry page (at codePage), whose text is handed to the coupon view. While the code
 * page is shown, the buy button follows the field: disabled when empty, enabled otherwise.
 */
public class SeriesShelfCallback extends PagerAdapter {
    private final Activity activity;
    private final int codePage;
    private final CouponBaseView couponView;

    public SeriesShelfCallback(Activity activity, int codePage, CouponBaseView couponView) {
        this.activity = activity;
        this.codePage = codePage;
        this.couponView = couponView;
    }

    @Override
    public int getCount() {
        // Fixed at two pages; if codePage is neither 0 nor 1, both positions inflate the offer
        // page.
        return 2;
    }

    @Override
    public Object instantiateItem(final ViewGroup container, int position) {
        View page;
        if (position == codePage) {
            page = activity.getLayoutInflater().inflate(R.layout.coupon_code_page, container, false);
            EditText code = (EditText) page.findViewById(R.id.coupon_code);
            // Prefilled before the watcher is attached, so restoring the text neither writes the
            // code back nor changes the button.
            code.setText(couponView.getCouponCode());
            code.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    couponView.setCouponCode(s.toString());
                    // Checked against the view's current page, so edits that arrive while the
                    // offer page is shown leave the button alone. For example, deleting the only
                    // character gives length 0 and passes 1, and typing one character gives 2.
                    if (couponView.getPageIndex() == codePage) {
                        couponView.updateButtonState(s.length() == 0 ? 1 : 2);
                    }
                }
            });
        } else {
            page = activity.getLayoutInflater().inflate(R.layout.coupon_offer_page, container, false);
            // The cast holds because ViewPager passes itself as the container.
            page.findViewById(R.id.coupon_enter_code).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((ViewPager) container).setCurrentItem(codePage);
                }
            });
        }
        container.addView(page);
        return page;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }
}
