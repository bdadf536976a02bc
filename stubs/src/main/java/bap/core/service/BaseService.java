package bap.core.service;

import bap.core.dao.BaseDao;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * BAP平台替身: 服务基类
 */
public abstract class BaseService {

	@Autowired
	protected BaseDao baseDao;
}
