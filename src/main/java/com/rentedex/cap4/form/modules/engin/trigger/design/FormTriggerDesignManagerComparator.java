/*
 * Orders trigger design managers ascending by getSort, which the shown managers take from their
 * TriggerType ordinal, through one shared instance.
 */
package com.rentedex.cap4.form.modules.engin.trigger.design;

import com.rentedex.cap4.form.modules.engin.trigger.FormTriggerBaseDesignInterface;

import java.util.Comparator;

/**
 * 具体实现类<code>FormTriggerDesignManagerComparator</code>
 * 根据触发器枚举中的顺序，对触发器设计工作类进行排序
 */
public class FormTriggerDesignManagerComparator implements Comparator<FormTriggerBaseDesignInterface> {
    /**
     * The holder class delays creating the instance until getInstance first touches it, and class
     * initialization makes that creation happen once.
     */
    private static class FormFieldDesignManagerComparatorHolder {
        private static final FormTriggerDesignManagerComparator INSTANCE = new FormTriggerDesignManagerComparator();
    }

    public static FormTriggerDesignManagerComparator getInstance() {
        return FormFieldDesignManagerComparatorHolder.INSTANCE;
    }

    @Override
    public int compare(FormTriggerBaseDesignInterface manager1, FormTriggerBaseDesignInterface manager2) {

        // Integer.compareTo puts lower ordinals first.
        return manager1.getSort().compareTo(manager2.getSort());
    }
}
