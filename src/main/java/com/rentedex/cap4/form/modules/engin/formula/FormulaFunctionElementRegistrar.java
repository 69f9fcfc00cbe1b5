/*
 * Runs before any bean is created and walks a fresh copy of the built-in list only, so functions
 * that FormulaFunctionUitl.init takes from context beans get no element bean here. Each definition
 * passes the id as constructor argument 0 and the list position as the sort property.
 */
package com.rentedex.cap4.form.modules.engin.formula;

import org.springframework.beans.BeansException;
import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;
import org.springframework.beans.factory.support.BeanDefinitionRegistry;
import org.springframework.beans.factory.support.BeanDefinitionRegistryPostProcessor;
import org.springframework.beans.factory.support.RootBeanDefinition;

/**
 * Declares one FormulaFunctionElement bean per built-in formula function
 * ("formulaFunctionElement_&lt;id&gt;"), so that the expression tree (FunctionUtil) finds every
 * function by its id.
 */
public class FormulaFunctionElementRegistrar implements BeanDefinitionRegistryPostProcessor {

    public static final String BEAN_PREFIX = "formulaFunctionElement_";

    @Override
    public void postProcessBeanDefinitionRegistry(BeanDefinitionRegistry registry) throws BeansException {
        int sort = 0;
        for (FormFormulaBaseFunction f : FormulaFunctionUitl.newBuiltInFunctions()) {
            // Counted from 1 before the skip check, so a skipped function still uses up its
            // number: if the third is already defined, the fourth still gets sort 4.
            sort++;
            String name = BEAN_PREFIX + f.getId();
            if (registry.containsBeanDefinition(name)) {
                continue;
            }
            RootBeanDefinition def = new RootBeanDefinition(FormulaFunctionElement.class);
            def.getConstructorArgumentValues().addIndexedArgumentValue(0, f.getId());
            def.getPropertyValues().add("sort", Integer.valueOf(sort));
            registry.registerBeanDefinition(name, def);
        }
    }

    @Override
    public void postProcessBeanFactory(ConfigurableListableBeanFactory beanFactory) throws BeansException {
    }
}
