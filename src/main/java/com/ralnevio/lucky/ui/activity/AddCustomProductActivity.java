/*
 * Lets the user create a custom product from a name, a whole-number price and a cropped picture,
 * then registers it on the server through three chained requests. A picked image is shown as a
 * thumbnail and its path is kept. On submit the fields are checked, an upload token is fetched,
 * the image is uploaded with that token, and the returned hash and key are sent with the name and
 * price. Each step's listener starts the next one, and a failure at any step dismisses the shared
 * progress dialog and shows one error toast. Success returns RESULT_OK to the caller, and
 * cancelling the dialog passes the token step's upload URL to the API's cancel call.
 */
package com.ralnevio.lucky.ui.activity;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.ralnevio.lucky.R;
import com.ralnevio.lucky.api.BaseApi;
import com.ralnevio.lucky.api.PartyUploadImageApi;
import com.ralnevio.lucky.api.data.ImageUploadData;
import com.ralnevio.lucky.api.data.Result;
import com.ralnevio.lucky.ui.view.ImageDialog;
import com.ralnevio.lucky.utils.ImageUtils;

public class AddCustomProductActivity extends PickImageActivity implements ImageDialog.OnPickListener, DialogInterface.OnCancelListener, View.OnClickListener {

    private ImageView mPersionBgImg;
    private View mAddProduct;
    private EditText mProductNameEdit;
    private EditText mPriceEdit;
    private ImageDialog mImageDialog;
    private ImageView mImg;
    /**
     * The same API object serves the token, upload, creation and cancel calls.
     */
    private PartyUploadImageApi mApi = new PartyUploadImageApi();
    private ProgressDialog mProgressDialog;
    /**
     * Set from the token response just before the upload starts. It is still null if the dialog is
     * cancelled before a token arrives, and onCancel passes it on as it stands.
     */
    private String uploadUrl;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.add_custom_product);

        initViews();

        mImageDialog = new ImageDialog(this);
        mImageDialog.setOnPickListener(this);

        mProgressDialog = new ProgressDialog(this);
        mProgressDialog.setOnCancelListener(this);
        mProgressDialog.setMessage("请稍后");

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle("创建商品");
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Fixed once per activity instance, so every photo picked here, from camera or gallery,
        // gets the same file name from getImageName.
        imageNameFlag = System.currentTimeMillis();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case android.R.id.home:
                finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    private void initViews() {
        mPriceEdit = (EditText) findViewById(R.id.product_price);
        mProductNameEdit = (EditText) findViewById(R.id.product_name);
        mAddProduct = findViewById(R.id.add_product_camera);
        mPersionBgImg = (ImageView) findViewById(R.id.product_bottom_persion);
        mImg = (ImageView) findViewById(R.id.add_product_img);

        findViewById(R.id.submit_btn).setOnClickListener(this);
        mAddProduct.setOnClickListener(this);
    }

    private String mImagePath;

    @Override
    protected void onImageResult(String imagePath) {
        // The path is stored before the decode result is checked, so a path whose thumbnail failed
        // to decode still counts as chosen when submitting. The placeholder views are hidden only
        // when a bitmap was decoded.
        Bitmap bitmap = ImageUtils.decodeThumbnailBitmap2(imagePath);
        mImagePath = imagePath;
        if (bitmap != null) {
            mPersionBgImg.setVisibility(View.GONE);
            mAddProduct.setVisibility(View.GONE);
            mImg.setImageBitmap(bitmap);
            // The camera view is now hidden, so the shown image itself becomes the tap target that
            // reopens the picker dialog.
            mImg.setOnClickListener(this);
        } else {
            Toast.makeText(this, R.string.image_not_found, Toast.LENGTH_SHORT).show();
        }
    }

    private long imageNameFlag;
    @Override
    protected String getImageName() {
        return "my_product_" + imageNameFlag + ".jpg";
    }

    @Override
    public void onPick(int from) {
        // FROM_CAMERA picks from the camera, anything else from the gallery
        if (from == FROM_CAMERA){
            pickFromCamera();
        } else {
            pickFromGallery();
        }
    }

    /**
     * Checks run in order and stop at the first failure: empty name, name under 2 characters (one
     * character fails, two passes), empty price, price zero or less, no image. Only when all of
     * them pass is the progress dialog shown and the token request started.
     */
    private void onPrepareSubmit(){
        String name = mProductNameEdit.getText().toString().trim();
        String priceInput = mPriceEdit.getText().toString().trim();
        if (TextUtils.isEmpty(name)){
            Toast.makeText(this, "商品名称不能为空", Toast.LENGTH_SHORT).show();
        } else if (name.length() < 2 ){
            Toast.makeText(this, "商品名称必须大于2位", Toast.LENGTH_SHORT).show();
        } else if (TextUtils.isEmpty(priceInput)){
            Toast.makeText(this, "商品价格不能为空", Toast.LENGTH_SHORT).show();
        } else {
            int price = Integer.parseInt(priceInput);
            if (price <= 0){
                Toast.makeText(this, "商品价格必须大于0", Toast.LENGTH_SHORT).show();
            } else if (TextUtils.isEmpty(mImagePath)){
                Toast.makeText(this, "必须上传一张商品图片", Toast.LENGTH_SHORT).show();
            } else {
                mProgressDialog.show();
                mApi.getUploadImgToken(new GetUploadImageTokenResult());
            }
        }
    }

    private class GetUploadImageTokenResult implements BaseApi.ResponseListener<ImageUploadData> {

        @Override
        public void onResponse(Result<ImageUploadData> resp) {
            // A missing body or an empty token ends the chain here. Otherwise the token's URL and
            // token drive the upload.
            if (resp == null || resp.data == null || TextUtils.isEmpty(resp.data.token)){
                if (mProgressDialog.isShowing()){
                    mProgressDialog.dismiss();
                }
                notifyError();
            } else {
                uploadUrl = resp.data.url;
                mApi.uploadImage(resp.data.url,resp.data.token,mImagePath,new UploadImageResult());
            }
        }

        @Override
        public void onErrorResponse(VolleyError error) {
            if (mProgressDialog.isShowing()){
                mProgressDialog.dismiss();
            }
            notifyError();
        }
    }

    private class UploadImageResult implements BaseApi.ResponseListener<ImageUploadData> {

        @Override
        public void onResponse(Result<ImageUploadData> resp) {
            if (mProgressDialog.isShowing()){
                mProgressDialog.dismiss();
            }
            if (resp == null || resp.data == null){
                if (mProgressDialog.isShowing()){
                    mProgressDialog.dismiss();
                }
                notifyError();
            } else {
                // Name and price are read again from the fields rather than carried over from
                // validation, so they reflect the fields at the moment the upload finishes.
                String name = mProductNameEdit.getText().toString().trim();
                int price = Integer.parseInt(mPriceEdit.getText().toString().trim());
                // The hash and key returned by the upload identify the stored image for the
                // creation request.
                mApi.addCustomProduct(name,price,resp.data.hash,resp.data.key, new CreateProductResult());
            }
        }

        @Override
        public void onErrorResponse(VolleyError error) {
            if (mProgressDialog.isShowing()){
                mProgressDialog.dismiss();
            }
            notifyError();
        }
    }

    private class CreateProductResult implements BaseApi.ResponseListener<Void>{

        @Override
        public void onResponse(Result<Void> resp) {
            if (mProgressDialog.isShowing()){
                mProgressDialog.dismiss();
            }
            if (resp == null || resp.data == null){
                notifyError();
            } else {
                // RESULT_OK tells the starting activity that a product was created. Failures leave
                // this screen open for another attempt.
                setResult(RESULT_OK);
                finish();
            }
        }

        @Override
        public void onErrorResponse(VolleyError error) {
            if (mProgressDialog.isShowing()){
                mProgressDialog.dismiss();
            }
            notifyError();
        }
    }

    private void notifyError(){
        Toast.makeText(this, "创建自定义商品失败", Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // Runs when the user backs out of the progress dialog at any point in the chain.
        mApi.cancelAddCustomProduct(uploadUrl);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.submit_btn){
            onPrepareSubmit();
        } else if (v == mImg || v == mAddProduct){
            mImageDialog.show();
        }
    }

    @Override
    protected boolean needCrop() {
        return true;
    }
}
