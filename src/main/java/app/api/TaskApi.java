package app.api;

import com.dorridor.gysdk.api.bean.TaskData;
import com.dorridor.gysdk.api.result.ApiListResult;
import com.dorridor.gysdk.api.result.ApiResult;

import io.reactivex.rxjava3.core.Observable;

import java.util.Map;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.QueryMap;

/**
 * 任务相关API接口
 */
public interface TaskApi {
    /**
     * 获取签名
     *
     * @param body 数据体
     * @return 签名值
     */
    @POST("/api/v1/sign")
    Observable<ApiResult<String>> sign(@Body Map<String, Object> body);

    /**
     * 获取认证Token
     *
     * @param body 数据体
     * @return 认证Token
     */
    @POST("/api/v1/task/token")
    Observable<ApiResult<String>> fetchToken(@Body Map<String, Object> body);

    /**
     * 获取任务列表
     *
     * @param query 搜索参数
     * @return 任务列表
     */
    @GET("/api/v1/task/list")
    Observable<ApiListResult<TaskData>> taskList(@QueryMap Map<String, Object> query);

    /**
     * 获取任务历史列表
     *
     * @param query 搜索参数
     * @return 任务列表
     */
    @GET("/api/v1/task/history")
    Observable<ApiListResult<TaskData>> taskHistory(@QueryMap Map<String, Object> query);

    /**
     * 查询任务详情
     *
     * @param query 搜索参数
     * @return 任务详情
     */
    @GET("/api/v1/task/info")
    Observable<ApiResult<TaskData>> taskInfo(@QueryMap Map<String, Object> query);

    /**
     * 领取任务
     *
     * @param body 数据体
     * @return 是否成功
     */
    @POST("/api/v1/task/checkout")
    Observable<ApiResult<Object>> checkout(@Body Map<String, Object> body);

    /**
     * 提交任务
     *
     * @param body 数据体
     * @return 是否成功
     */
    @POST("/api/v1/task/submit")
    Observable<ApiResult<Integer>> submit(@Body Map<String, Object> body);

    /**
     * 任务放弃
     *
     * @param body 数据体
     * @return 是否成功
     */
    @POST("/api/v1/task/giveup")
    Observable<ApiResult<Integer>> giveUp(@Body Map<String, Object> body);

    /**
     * 上传文件
     *
     * @param file     文件
     * @param bizToken 认证Token
     * @return 是否成功
     */
    @Multipart
    @POST("/api/upload/file")
    Observable<ApiResult<Object>> uploadFile(@Part MultipartBody.Part file, @Part("token") RequestBody bizToken);
}
