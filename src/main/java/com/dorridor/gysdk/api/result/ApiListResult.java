package com.dorridor.gysdk.api.result;

import java.util.List;

/**
 * 集合类型的API返回结果
 */
public class ApiListResult<T> extends ApiResult<List<T>> {
}
