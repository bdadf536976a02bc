package bap.core.controller;

import bap.core.dao.BaseDao;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * BAP平台替身: 控制器基类
 */
public abstract class BaseController {

	@Autowired
	protected BaseDao baseDao;
}
