/*
 * Scans every Spring bean before initialization for a RemotingApiAction annotation and builds a
 * registry of remotable actions and methods, which it then uses to look up and reflectively invoke
 * those methods. For each annotated bean, postProcessBeforeInitialization records three things:
 * the action-to-bean-name mapping, instances of the declared type adaptors, and each
 * RemotingApiMethod, both as a reflective Method keyed "Action.method" and as client-facing
 * RemotingMethod metadata. The lookup methods (exists, getMethod, getMetadata, getBeanName) read
 * these maps, so they only see actions from beans already post-processed. dispatch and getBeanFor
 * resolve the bean through the factory injected by setBeanFactory, so that injection must happen
 * first.
 */
package com.company.product.services.direct;

import com.company.product.direct.server.rpc.RemotingSupportService;
import com.company.product.direct.server.rpc.annotations.RemotingApiAction;
import com.company.product.direct.server.rpc.annotations.RemotingApiMethod;
import com.company.product.direct.server.rpc.exceptions.ExtDirectSupportInvocationException;
import com.company.product.direct.server.rpc.exceptions.ExtDirectSupportNoSuchSignatureException;
import com.company.product.direct.server.rpc.model.RemotingMetadata;
import com.company.product.direct.server.rpc.model.RemotingMethod;
import com.company.product.direct.util.clazz.ClassUtils;
import com.company.product.direct.util.serialization.RuntimeTypeAdaptor;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.BeansException;
import org.springframework.beans.factory.BeanDefinitionStoreException;
import org.springframework.beans.factory.BeanFactory;
import org.springframework.beans.factory.BeanFactoryAware;
import org.springframework.beans.factory.config.BeanPostProcessor;
import org.springframework.stereotype.Service;
import org.springframework.util.ReflectionUtils;

@Service
public class RemotingSupportServiceImpl implements RemotingSupportService, BeanFactoryAware, BeanPostProcessor {

    private BeanFactory beanFactory;

    /**
     * Client-facing description of all actions, under the fixed namespace "Remoting"; action maps
     * are added to it by reference during post-processing.
     */
    private final RemotingMetadata metadata = new RemotingMetadata();
    /**
     * Keyed "Action.method", so overloaded methods share one key and the one put last replaces the
     * earlier ones; for example, two load methods on UserAction both map to "UserAction.load".
     */
    private final Map<String, Method> actionMethodToMethodMapping = new HashMap<>(10);
    /**
     * Shared across all actions; an adaptor class listed by two actions is instantiated and added
     * twice.
     */
    private final List<RuntimeTypeAdaptor> typeAdaptors = new ArrayList<>();
    /**
     * If two beans name the same action class, the bean processed later replaces the earlier bean
     * name.
     */
    private final Map<String, String> actionToBeanNameMapping = new HashMap<>(10);


    private static final String NAMESPACE = "Remoting";

    public RemotingSupportServiceImpl() {
        metadata.setNamespace(NAMESPACE);
        metadata.setActions(new HashMap<>());
    }


    @Override
    public Object postProcessBeforeInitialization(Object bean, String beanName) throws BeansException {
        Class<?> beanClass = bean.getClass();
        RemotingApiAction actionAnno = beanClass.getAnnotation(RemotingApiAction.class);
        if (actionAnno == null) {
            return bean;
        }
        // The action key is the simple name of the class given in the annotation, not of the bean
        // class; for example, a value of com.x.UserAction gives "UserAction".
        String simpleName = actionAnno.value().getSimpleName();

        actionToBeanNameMapping.put(simpleName, beanName);

        // utility classes
        Class[] typeAdaptorClasses = actionAnno.typeAdaptors();
        if (typeAdaptorClasses.length > 0) {
            for (Class typeAdaptor : typeAdaptorClasses) {
                // create instance of adaptor
                try {
                    // Needs an accessible no-argument constructor; any failure here aborts
                    // creation of the bean through the BeanDefinitionStoreException below.
                    RuntimeTypeAdaptor typeAdaptorInstance = (RuntimeTypeAdaptor) typeAdaptor.newInstance();
                    typeAdaptors.add(typeAdaptorInstance);
                } catch (Exception e) {
                    throw new BeanDefinitionStoreException("RuntimeTypeAdaptor problem", e);
                }
            }
        }
        // get all methods from bean
        Method[] methods = ClassUtils.getAllMethods(beanClass);
        Map<String, RemotingMethod> remotingMethods = new HashMap<>(5);
        // save it, named by action (=class) simple name
        metadata.getActions().put(simpleName, remotingMethods);


        for (Method method : methods) {
            RemotingApiMethod methodAnno = method.getAnnotation(RemotingApiMethod.class);
            if (methodAnno != null) {
                String methodName = method.getName();
                // save method into action-method pool
                actionMethodToMethodMapping.put(simpleName + "." + methodName, method);
                // save into metadata, which will be exposed to client
                remotingMethods.put(
                        methodName,
                        new RemotingMethod(
                                methodName,
                                methodAnno.killFile(),
                                methodAnno.skipResponseWrite(),
                                methodAnno.disableBuffering(),
                                methodAnno.useMultipartResponse(),
                                method.getParameterTypes()
                        )
                );
            }

        }

        // The original bean is returned unwrapped, so registration never changes which object
        // Spring uses.
        return bean;
    }

    @Override
    public Object postProcessAfterInitialization(Object bean, String beanName) throws BeansException {
        return bean;
    }


    @Override
    public RemotingMetadata getMetadata() {
        return metadata;
    }


    @Override
    public boolean exists(String action, String method) {
        return actionMethodToMethodMapping.containsKey(action + "." + method);
    }

    @Override
    public String getBeanName(String action) {
        return actionToBeanNameMapping.get(action);
    }


    @Override
    public Object dispatch(String action, Method method, Object parameters) throws ExtDirectSupportInvocationException {

        String beanName = actionToBeanNameMapping.get(action);
        Object bean = beanFactory.getBean(beanName);

        // convert parameters into object[]
        Object[] parametersForCall = new Object[method.getParameterTypes().length];

        if (parameters instanceof Object[]) {
            parametersForCall = (Object[]) parameters;
        } else if (parameters instanceof String) {
        }

        try {
            ReflectionUtils.makeAccessible(method);

            // reassigned target method; will find same method but probably inherited
            Method proxiedMethod = ClassUtils.findMethod(
                    bean.getClass(),
                    method.getName(),
                    method.getParameterTypes()
            );

            return proxiedMethod.invoke(bean, parametersForCall);

        } catch (Throwable e) {
            // Unwraps reflection's wrapper so the caller receives the exception the target method
            // itself threw; if there is no target, the wrapper is kept.
            if (e instanceof InvocationTargetException) {
                // get the actual exception
                Throwable targetException = ((InvocationTargetException) e).getTargetException();
                if (targetException != null) e = targetException;
            }
            // Every Throwable, including lookup failures and Errors, leaves as
            // ExtDirectSupportInvocationException.
            throw new ExtDirectSupportInvocationException(e);
        }
    }


    @Override
    public Method getMethod(String action, String method) throws ExtDirectSupportNoSuchSignatureException {
        String token = action + "." + method;
        // The key is built exactly as at registration, so lookup is case-sensitive.
        if (!actionMethodToMethodMapping.containsKey(token)) {
            throw new ExtDirectSupportNoSuchSignatureException("'" + action + "." + method + "' does not exist in this version. "
                    + "The action and method names are case-sensitive. Please contact support.");
        }
        return actionMethodToMethodMapping.get(token);
    }

    @Override
    public RemotingMethod getMetadata(String action, String method) throws ExtDirectSupportNoSuchSignatureException {
        // Two-stage lookup lets the error say whether the action or the method is unknown.
        Map<String, RemotingMethod> methodList = metadata.getActions().get(action);
        if(methodList == null) {
            throw new ExtDirectSupportNoSuchSignatureException("'" + action + "' action does not exist in this version. "
                    + "The action and method names are case-sensitive. Please contact support.");
        }
        RemotingMethod remotingMethod = methodList.get(method);
        if(remotingMethod == null) {
            throw new ExtDirectSupportNoSuchSignatureException("'" + method + "' method does not exist in this version. "
                    + "The action and method names are case-sensitive. Please contact support.");
        }
        return remotingMethod;
    }


    @Override
    public List<RuntimeTypeAdaptor> getTypeAdaptors() {
        // Returns the live list, so callers see adaptors registered after the call.
        return typeAdaptors;
    }


    @Override
    public void setBeanFactory(BeanFactory beanFactory) throws BeansException {
        this.beanFactory = beanFactory;
    }


    /**
     * @param actionName - ImplActionClassName
     * @return the bean registered for the action
     */
    @Override
    public Object getBeanFor(String actionName) {
        return beanFactory.getBean(actionToBeanNameMapping.get(actionName));
    }

}
