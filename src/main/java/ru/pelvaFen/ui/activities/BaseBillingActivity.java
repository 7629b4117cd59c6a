package ru.pelvaFen.ui.activities;

import android.content.Intent;
import android.os.Bundle;

import ru.pelvaFen.R;
import ru.pelvaFen.util.IabHelper;
import ru.pelvaFen.util.IabResult;
import ru.pelvaFen.util.Inventory;

/* Базовый класс для всех кто наследуется от биллинга
* Здесь будет по мимо прочего задаваться настройка библиотеки
* и методы для связи с библиотекой
* */
public class BaseBillingActivity extends BaseActivity implements IabHelper.OnIabSetupFinishedListener, IabHelper.QueryInventoryFinishedListener {
    //переменные
    protected IabHelper mIabHelper;

    //константы
    public static final String PRO_NO_ADS = "padpiska";
    public static final String TAG = "BillingActivity";

    public BaseBillingActivity() {
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Pass on the activity result to the helper for handling
        if (!mIabHelper.handleActivityResult(requestCode, resultCode, data)) {
            // not handled, so handle it ourselves
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

            // Both parts read the same resource, so the key passed on is that string twice.
            String base64EncodePublicKey = getString(R.string.pk1);
            String base64EncodePublicKey2 = getString(R.string.pk1);
            mIabHelper = new IabHelper(this, base64EncodePublicKey + base64EncodePublicKey2);
    }

    @Override
    public void onIabSetupFinished(IabResult result) {
        result.isSuccess();
    }

    /**
     * dispose is called once, and nulling the field afterwards keeps later calls from reaching a
     * disposed helper.
     */
    public void onDestroy() {
        super.onDestroy();
        try{
            if (mIabHelper != null) mIabHelper.dispose();
        }
        catch (Exception e){
            e.printStackTrace();
        }
        mIabHelper = null;
    }

    @Override
    public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
        result.isFailure();
    }

    public IabHelper getIabHelper(){
       return mIabHelper;
    }

    /**
     * Setup is asynchronous; the listener hears the result, and this class's onIabSetupFinished is
     * not used for it.
     */
    public void connect(final IabHelper.OnIabSetupFinishedListener listener){
        mIabHelper.startSetup(listener);
    }
}
