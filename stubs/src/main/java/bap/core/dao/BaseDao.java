package bap.core.dao;

import java.io.Serializable;
import java.util.List;

import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.query.Query;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

/**
 * BAP平台替身: Hibernate通用DAO, 调用方无事务时每次调用自开事务
 */
@Repository
@Transactional
public class BaseDao {

	@Autowired
	private SessionFactory sessionFactory;

	public Session getSession() {
		return sessionFactory.getCurrentSession();
	}

	public <T> T get(Class<T> clazz, Serializable id) {
		return getSession().get(clazz, id);
	}

	public void save(Object entity) {
		getSession().save(entity);
	}

	public void delete(Object entity) {
		getSession().delete(entity);
	}

	public void delete(Class<?> clazz, Serializable id) {
		Object entity = getSession().get(clazz, id);
		if (entity != null) {
			getSession().delete(entity);
		}
	}

	@SuppressWarnings("unchecked")
	public <T> List<T> findByHql(String hql, Object... params) {
		return createQuery(hql, params).list();
	}

	public int execNoResultHql(String hql, Object... params) {
		return createQuery(hql, params).executeUpdate();
	}

	@SuppressWarnings("rawtypes")
	private Query createQuery(String hql, Object... params) {
		Query query = getSession().createQuery(hql);
		for (int i = 0; i < params.length; i++) {
			query.setParameter(i, params[i]);
		}
		return query;
	}
}
