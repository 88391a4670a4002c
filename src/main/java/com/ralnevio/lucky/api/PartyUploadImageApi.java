/*
 * Handles the image upload and custom product requests: fetching an upload token, posting a JPEG
 * to a caller-given URL with that token, and posting a product's name, price, hash and key.
 * cancelAddCustomProduct cancels each of these by URL, so its strings must match those used by the
 * request methods.
 */
package com.ralnevio.lucky.api;

import android.text.TextUtils;

import com.ralnevio.lucky.api.data.ImageUploadData;
import com.ralnevio.lucky.utils.ImageUtils;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class PartyUploadImageApi extends BaseApi {
    public void getUploadImgToken(ResponseListener<ImageUploadData> responseListener) {
        String url = "http://api.lucky.example/upload/getToken";
        performGetRequest(url, responseListener, ImageUploadData.class);
    }

    /**
     * @param targetUrl 包括域名和path
     */
    public void uploadImage(String targetUrl, String imgToken, String imagePath, ResponseListener<ImageUploadData> responseListener) {
        // The upload carries two parts: an UploadParam naming the file, its MIME type and form key
        // "file", and a form map holding the token and the bare file name from File.getName,
        // without its directory.
        HashMap<String, String> params = new HashMap<String, String>();
        Request.UploadParam upparam = new Request.UploadParam();
        upparam.mime = "image/jpeg";
        upparam.fileKey = "file";
        upparam.uploadFile = new File(imagePath);
        // The stream is taken from ImageUtils.compressImage2Screen for the same path that
        // uploadFile points at.
        upparam.in = ImageUtils.compressImage2Screen(imagePath);
        params.put("token", imgToken);
        params.put("file", upparam.uploadFile.getName());

        performUploadRequest(targetUrl, upparam, params, responseListener, ImageUploadData.class);
    }
    
    // 增加自定义商品
    public  void addCustomProduct(String name, int price, String hash, String key,ResponseListener<Void> responseListener) {
    	
        String url = "http://api.lucky.example/party/create";
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("name", name);
        params.put("price", String.valueOf(price));
        params.put("hash", hash);
        params.put("key", key);
        performPostRequest(url, params, responseListener, Void.class);
    }

    

    /**
     * imageUrl is the upload target to cancel; when it is null or empty, TextUtils.isEmpty skips
     * it and only the token and create requests are cancelled.
     */
    public void cancelAddCustomProduct(String imageUrl) {
        String url = "http://api.lucky.example/upload/getToken";
        cancel(url);
        url = "http://api.lucky.example/party/create";
        cancel(url);
        if (!TextUtils.isEmpty(imageUrl)) {
            cancel(imageUrl);
        }

    }

    @Override
    protected Map<String, String> genDefaultHeaderMap() {
        HashMap<String, String> header = new HashMap<String, String>();
        return header;
    }

}
