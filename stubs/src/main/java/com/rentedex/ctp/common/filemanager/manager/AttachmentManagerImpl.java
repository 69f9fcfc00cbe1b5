/* Stand-in for the platform's attachment manager: attachments are rows of ctp_attachment. */
package com.rentedex.ctp.common.filemanager.manager;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.rentedex.ctp.common.AppContext;
import com.rentedex.ctp.common.exceptions.BusinessException;
import com.rentedex.ctp.common.filemanager.Constants;
import com.rentedex.ctp.common.po.filemanager.Attachment;
import com.rentedex.ctp.common.po.filemanager.V3XFile;
import com.rentedex.ctp.util.DBAgent;

public class AttachmentManagerImpl implements AttachmentManager {

    private static final String ORDER = " order by a.sort, a.createdate, a.id";

    private FileManager fileManager;

    public void setFileManager(FileManager fileManager) {
        this.fileManager = fileManager;
    }

    private FileManager fileManager() {
        return fileManager != null ? fileManager : (FileManager) AppContext.getBean("fileManager");
    }

    @SuppressWarnings("unchecked")
    private static List<Attachment> find(String hql, Map<String, Object> params) {
        return new ArrayList<Attachment>(DBAgent.find(hql, params));
    }

    private static Map<String, Object> param(String name, Object value) {
        Map<String, Object> p = new HashMap<String, Object>();
        p.put(name, value);
        return p;
    }

    @Override
    public List<Attachment> getByReference(Long reference) {
        return find("from Attachment a where a.reference = :reference" + ORDER, param("reference", reference));
    }

    @Override
    public List<Attachment> getByReference(Long reference, Long subReference) {
        Map<String, Object> p = param("reference", reference);
        p.put("subReference", subReference);
        return find("from Attachment a where a.reference = :reference and a.subReference = :subReference" + ORDER, p);
    }

    @Override
    public List<Attachment> getByReference(List<Long> references) {
        if (references == null || references.isEmpty()) {
            return new ArrayList<Attachment>();
        }
        return find("from Attachment a where a.reference in (:references)" + ORDER, param("references", references));
    }

    @Override
    public List<Attachment> getBySubReference(List<Long> subReferences) {
        if (subReferences == null || subReferences.isEmpty()) {
            return new ArrayList<Attachment>();
        }
        return find("from Attachment a where a.subReference in (:subs)" + ORDER, param("subs", subReferences));
    }

    @Override
    public Attachment getAttachmentByFileURL(Long fileUrl) {
        if (fileUrl == null) {
            return null;
        }
        List<Attachment> list = find("from Attachment a where a.fileUrl = :fileUrl" + ORDER, param("fileUrl", fileUrl));
        return list.isEmpty() ? null : list.get(0);
    }

    @Override
    public List<Attachment> getAttachmentByFileURLs(List<Long> fileUrls) {
        if (fileUrls == null || fileUrls.isEmpty()) {
            return new ArrayList<Attachment>();
        }
        return find("from Attachment a where a.fileUrl in (:fileUrls)" + ORDER, param("fileUrls", fileUrls));
    }

    @Override
    public void create(List<Attachment> attachments) {
        create(attachments, false);
    }

    @Override
    public void create(List<Attachment> attachments, boolean newIds) {
        if (attachments == null || attachments.isEmpty()) {
            return;
        }
        Date now = new Date();
        for (Attachment a : attachments) {
            if (newIds) {
                a.setNewId();
            } else {
                a.setIdIfNew();
            }
            if (a.getCreatedate() == null) {
                a.setCreatedate(now);
            }
            DBAgent.merge(a);
        }
    }

    @Override
    public void update(Attachment attachment) {
        if (attachment != null) {
            attachment.setIdIfNew();
            DBAgent.merge(attachment);
        }
    }

    @Override
    public void setOfficeTransformEnable(List<Attachment> attachments) {
        if (attachments != null) {
            for (Attachment a : attachments) {
                a.setOfficeTransformEnable("disable");
            }
        }
    }

    @Override
    public void copy(Long reference, Long subReference, Long newReference, Long newSubReference, int category)
            throws BusinessException {
        copy(reference, subReference, newReference, newSubReference, category, AppContext.currentUserId(),
                AppContext.currentAccountId());
    }

    @Override
    public void copy(Long reference, Long subReference, Long newReference, Long newSubReference, int category, Long memberId,
            Long accountId) {
        List<Attachment> sources = getByReference(reference, subReference);
        Date now = new Date();
        List<Attachment> copies = new ArrayList<Attachment>();
        for (Attachment src : sources) {
            Attachment c;
            try {
                c = (Attachment) src.clone();
            } catch (CloneNotSupportedException e) {
                throw new IllegalStateException(e);
            }
            c.setNewId();
            c.setReference(newReference);
            c.setSubReference(newSubReference);
            c.setCategory(category);
            c.setCreatedate(now);
            Integer type = src.getType();
            boolean document = type != null && (type == Constants.ATTACHMENT_TYPE.DOCUMENT.ordinal()
                    || type == Constants.ATTACHMENT_TYPE.FormDOCUMENT.ordinal());
            if (!document && src.getFileUrl() != null) {
                try {
                    if (fileManager().getFile(src.getFileUrl()) != null) {
                        V3XFile file = fileManager().clone(src.getFileUrl(), false);
                        c.setFileUrl(file.getId());
                    }
                } catch (BusinessException e) {
                    throw new IllegalStateException("Cannot copy the file of attachment " + src.getId(), e);
                }
            }
            copies.add(c);
        }
        create(copies, false);
    }

    @Override
    public void deleteByIds(List<Long> ids) {
        if (ids == null || ids.isEmpty()) {
            return;
        }
        DBAgent.bulkUpdate("delete from Attachment where id in (:ids)", param("ids", ids));
    }

    @Override
    public void deleteByReference(Long reference, Long subReference) {
        Map<String, Object> p = param("reference", reference);
        p.put("subReference", subReference);
        DBAgent.bulkUpdate("delete from Attachment where reference = :reference and subReference = :subReference", p);
    }
}
