/*
 * Runs named business-logic scripts. It resolves the name to a path through LogicMapper, loads the
 * source through ResourceMapper, and evaluates it with ExpressionHelper in a context of the input
 * plus shared services and plugins. String input is first normalized into a JSONObject. runMain
 * wraps run for entry-point callers: it turns a null result into an empty string and any failure
 * into a ServiceException that carries the stack as detail. remoteRun delegates to
 * RemoteLogicService and reshapes its R result into a JSON object with status and either msg or
 * data.
 */
package com.af.v4.system.restful.service;

import com.af.v4.expression.exception.ServiceException;
import com.af.v4.system.api.RemoteLogicService;
import com.af.v4.system.common.core.domain.R;
import com.af.v4.system.common.redis.RedisService;
import com.af.v4.system.restful.exception.ExceptionHelper;
import com.af.v4.system.restful.exception.ExceptionLogManage;
import com.af.v4.system.restful.exception.FileNotFoundException;
import com.af.v4.system.restful.logic.ExpressionHelper;
import com.af.v4.system.restful.mapper.LogicMapper;
import com.af.v4.system.restful.mapper.PluginMapper;
import com.af.v4.system.restful.mapper.ResourceMapper;
import com.af.v4.system.restful.transaction.SessionPool;
import com.af.v4.system.restful.utils.enums.ResourceType;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * 逻辑处理实现类
 */
@Service
public class LogicService {
	private static final Logger LOGGER = LogManager.getLogger(LogicService.class);

	private final SqlService sqlService;
	private final SessionPool sessionPool;
	private final ResourceMapper resourceMapper;
	private final RedisService redisService;
	private final RemoteLogicService remoteLogicService;
	private final LocalEntityService entityService;

	public LogicService(SqlService sqlService,
						SessionPool sessionPool,
						ResourceMapper resourceMapper,
						RedisService redisService,
						RemoteLogicService remoteLogicService,
						LocalEntityService entityService) {
		this.sqlService = sqlService;
		this.sessionPool = sessionPool;
		this.resourceMapper = resourceMapper;
		this.redisService = redisService;
		this.remoteLogicService = remoteLogicService;
		this.entityService = entityService;
	}

	/**
	 * 执行业务逻辑
	 *
	 * @param name  逻辑名称
	 * @param value 参数
	 */
	@Transactional
	public Object run(String name, String value) {
		JSONObject param = null;
		// value must be non-null, because trim would throw otherwise.
		value = value.trim();
		// Text enclosed in angle brackets is passed through unparsed, as a string under "xml".
		if (value.startsWith("<") && value.endsWith(">")) {
			param = new JSONObject();
			param.put("xml", value);
		} else {
			// nextValue reads only the first JSON value, so a scalar such as "5" matches neither
			// branch and param stays null, reaching the script as null data.
			var json = new JSONTokener(value).nextValue();
			if (json instanceof JSONObject jsonObject) {
				param = jsonObject;
				// Envelope case: for {"data":{"a":1},"x":2}, param becomes {"a":1} plus
				// "standardData" holding the whole original text re-serialized. If data is absent,
				// JSON null, an array or a scalar, the outer object is kept.
				if (!param.isNull("data")) {
					if (param.get("data") instanceof JSONObject dataParam) {
						param = dataParam;
						param.put("standardData", new JSONObject(value).toString());
					}
				}
			} else if (json instanceof JSONArray jsonArray) {
				// A top-level array is wrapped under the key "arr".
				param = new JSONObject();
				param.put("arr", jsonArray);
			}
		}

		return run(name, param);
	}

	/**
	 * 执行业务逻辑
	 *
	 * @param name  逻辑名称
	 * @param param 参数
	 */
	@Transactional
	public Object run(String name, JSONObject param) {
		LOGGER.debug("维护信息:开始执行Logic[" + name + "]，参数：" + param);

		// An unregistered name fails before any resource is read.
		var path = LogicMapper.getLogic(name);
		if (path == null) {
			throw new ServiceException("业务逻辑未找到: " + name);
		}

		String source;
		try {
			// The project's own FileNotFoundException becomes a ServiceException naming the path;
			// any other I/O failure is rethrown unchecked.
			source = resourceMapper.getString(ResourceType.LOGIC, name, path);
		} catch (FileNotFoundException e) {
			throw new ServiceException(path + ".文件无配置");
		} catch (IOException io) {
			throw new RuntimeException(io);
		}

		// These keys are the variables the script sees; "logic" is this service, so scripts can
		// call other logic.
		Map<String, Object> params = new HashMap<>();
		params.put("data", param);
		params.put("log", LOGGER);
		params.put("entity", entityService);
		params.put("sql", sqlService);
		params.put("session", sessionPool.getSession());
		params.put("redis", redisService);
		params.put("logic", this);

		// Plugins are added last, so a plugin with the same key as a built-in entry replaces it.
		params.putAll(PluginMapper.getPlugins());

		// Timing sits in finally, so it is logged even when the script throws. 8000 ms or more
		// logs at error, 4000 to 7999 ms at warn (for example 5000 ms), and anything faster at
		// debug.
		var begin = System.currentTimeMillis();
		try {
			return ExpressionHelper.run(source, params);
		} finally {
			var time = System.currentTimeMillis() - begin;
			var engMessage = "维护信息:执行Logic[" + name + "]耗时:" + time;
			if (time >= 8 * 1000) {
				LOGGER.error(engMessage);
			} else if (time >= 4 * 1000) {
				LOGGER.warn(engMessage);
			} else {
				LOGGER.debug(engMessage);
			}
		}
	}

	/**
	 * 执行主逻辑
	 *
	 * @param logicName 逻辑名称
	 * @param values    参数
	 */
	@Transactional
	public Object runMain(String logicName, String values) {
		try {
			var result = run(logicName, values);
			if (result != null) {
				return result;
			}
			return "";
		} catch (Exception ex) {
			// The stack text is captured before the exception is classified, so every rethrown
			// exception carries it as detail.
			var stack = ExceptionLogManage.getErrorInfo(ExceptionHelper.stackToString(ex), 1);
			ServiceException serviceException = null;
			// A ServiceException is kept, with its message, when it is thrown directly or is the
			// target of an InvocationTargetException that is the immediate cause; deeper nesting
			// is not unwrapped.
			if (ex instanceof ServiceException exception) {
				serviceException = exception;
			} else if (ex.getCause() instanceof InvocationTargetException invocation) {
				if (invocation.getTargetException() instanceof ServiceException exception) {
					serviceException = exception;
				}
			}

			if (serviceException != null) {
				serviceException.setDetailMessage(stack);
			} else {
				// Any other failure is replaced by a generic message, so the original message
				// appears only within the stack detail.
				serviceException = new ServiceException();
				serviceException.setMessage("服务器内部错误");
				serviceException.setDetailMessage(stack);
			}
			throw serviceException;
		}
	}

	/**
	 * 远程执行业务逻辑
	 *
	 * @param serviceName 服务名称
	 * @param logicName   逻辑名称
	 * @param params      参数
	 * @return 执行结果
	 */
	public JSONObject remoteRun(String serviceName, String logicName, String params) {
		R<Object> logicResult = remoteLogicService.run(serviceName, logicName, params, "inner");
		JSONObject result = new JSONObject();
		result.put("status", logicResult.getCode());
		// A non-200 code yields only status and msg, with no data key.
		if (logicResult.getCode() != 200) {
			result.put("msg", logicResult.getMsg());
		} else {
			var metaResult = logicResult.getData();
			Object realResult;
			// Collections become JSONArray and Maps become JSONObject, so callers get org.json
			// types; other values pass through unchanged, and a null value leaves "data" absent
			// because org.json's put drops null values.
			if (metaResult instanceof Collection<?> collection) {
				realResult = new JSONArray(collection);
			} else if (metaResult instanceof Map<?, ?> map) {
				realResult = new JSONObject(map);
			} else {
				realResult = metaResult;
			}
			result.put("data", realResult);
		}
		return result;
	}

	/**
	 * 远程执行业务逻辑
	 *
	 * @param serviceName 服务名称
	 * @param logicName   逻辑名称
	 * @param params      参数
	 * @return 执行结果
	 */
	public JSONObject remoteRun(String serviceName, String logicName, JSONObject params) {
		// params must be non-null; it is serialized and sent through the string overload.
		return remoteRun(serviceName, logicName, params.toString());
	}
}
