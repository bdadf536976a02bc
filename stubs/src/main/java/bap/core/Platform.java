package bap.core;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Properties;

import javax.sql.DataSource;

import org.apache.catalina.Context;
import org.apache.catalina.startup.Tomcat;
import org.apache.tomcat.util.descriptor.web.FilterDef;
import org.apache.tomcat.util.descriptor.web.FilterMap;
import org.hibernate.SessionFactory;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.PropertySource;
import org.springframework.context.support.PropertySourcesPlaceholderConfigurer;
import org.springframework.core.env.Environment;
import org.springframework.core.io.ClassPathResource;
import org.springframework.http.converter.HttpMessageConverter;
import org.springframework.http.converter.StringHttpMessageConverter;
import org.springframework.jdbc.datasource.DriverManagerDataSource;
import org.springframework.orm.hibernate5.HibernateTransactionManager;
import org.springframework.orm.hibernate5.LocalSessionFactoryBean;
import org.springframework.transaction.annotation.EnableTransactionManagement;
import org.springframework.web.context.support.AnnotationConfigWebApplicationContext;
import org.springframework.web.filter.CharacterEncodingFilter;
import org.springframework.web.servlet.DispatcherServlet;
import org.springframework.web.servlet.config.annotation.EnableWebMvc;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer;

/**
 * BAP平台替身: 平台的启动与Spring配置. 嵌入式Tomcat 9承载web根目录,
 * DispatcherServlet加载组件扫描到的插件, Hibernate 5连接MariaDB.
 * 设置见platform.properties, 同名系统属性优先.
 */
@Configuration
@EnableWebMvc
@EnableTransactionManagement(proxyTargetClass = true)
@ComponentScan({"bap.plugins.upload", "bap.core"})
@PropertySource("classpath:platform.properties")
public class Platform implements WebMvcConfigurer {

	public static void main(String[] args) throws Exception {
		start().getServer().await();
	}

	public static Tomcat start() throws Exception {
		Properties settings = new Properties();
		settings.load(Platform.class.getResourceAsStream("/platform.properties"));
		settings.putAll(System.getProperties());
		File webRoot = new File(settings.getProperty("platform.webroot")).getAbsoluteFile();
		webRoot.mkdirs();

		Tomcat tomcat = new Tomcat();
		tomcat.setBaseDir(new File(webRoot.getParentFile(), "tomcat").getAbsolutePath());
		tomcat.setPort(Integer.parseInt(settings.getProperty("platform.port")));
		tomcat.getConnector().setProperty("address", "127.0.0.1");
		Context context = tomcat.addContext("", webRoot.getAbsolutePath());
		context.setParentClassLoader(Platform.class.getClassLoader());

		FilterDef encoding = new FilterDef();
		encoding.setFilterName("encoding");
		encoding.setFilter(new CharacterEncodingFilter("UTF-8", true));
		context.addFilterDef(encoding);
		FilterMap encodingMap = new FilterMap();
		encodingMap.setFilterName("encoding");
		encodingMap.addURLPattern("/*");
		context.addFilterMap(encodingMap);

		AnnotationConfigWebApplicationContext spring = new AnnotationConfigWebApplicationContext();
		spring.register(Platform.class);
		Tomcat.addServlet(context, "dispatcher", new DispatcherServlet(spring)).setLoadOnStartup(1);
		context.addServletMappingDecoded("/", "dispatcher");
		tomcat.start();
		return tomcat;
	}

	@Bean
	public static PropertySourcesPlaceholderConfigurer placeholderConfigurer() {
		PropertySourcesPlaceholderConfigurer configurer = new PropertySourcesPlaceholderConfigurer();
		configurer.setLocation(new ClassPathResource("contextVariables.properties"));
		configurer.setIgnoreUnresolvablePlaceholders(true);
		return configurer;
	}

	@Bean
	public DataSource dataSource(Environment env) {
		return new DriverManagerDataSource(env.getProperty("jdbc.url"), env.getProperty("jdbc.username"),
				env.getProperty("jdbc.password"));
	}

	@Bean
	public LocalSessionFactoryBean sessionFactory(DataSource dataSource) {
		LocalSessionFactoryBean factory = new LocalSessionFactoryBean();
		factory.setDataSource(dataSource);
		factory.setPackagesToScan("bap.plugins.upload.domain");
		Properties hibernate = new Properties();
		hibernate.setProperty("hibernate.dialect", "org.hibernate.dialect.MySQL57Dialect");
		hibernate.setProperty("hibernate.hbm2ddl.auto", "update");
		factory.setHibernateProperties(hibernate);
		return factory;
	}

	@Bean
	public HibernateTransactionManager transactionManager(SessionFactory sessionFactory) {
		return new HibernateTransactionManager(sessionFactory);
	}

	@Override
	public void configureMessageConverters(List<HttpMessageConverter<?>> converters) {
		converters.add(new StringHttpMessageConverter(StandardCharsets.UTF_8));
	}
}
