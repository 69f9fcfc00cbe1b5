/* Stand-in for the platform's attachment manager (attachments of records, rows of ctp_attachment; their files are kept
 * by the file manager): only the members this module calls. An attachment belongs to a reference (the record) and a
 * sub-reference (the field); its fileUrl is the stored file's id. */
package com.rentedex.ctp.common.filemanager.manager;

import java.util.List;

import com.rentedex.ctp.common.exceptions.BusinessException;
import com.rentedex.ctp.common.po.filemanager.Attachment;

public interface AttachmentManager {

    List<Attachment> getByReference(Long reference);

    List<Attachment> getByReference(Long reference, Long subReference);

    List<Attachment> getByReference(List<Long> references) throws BusinessException;

    List<Attachment> getBySubReference(List<Long> subReferences);

    /** The attachment of that stored file, or null. */
    Attachment getAttachmentByFileURL(Long fileUrl) throws BusinessException;

    List<Attachment> getAttachmentByFileURLs(List<Long> fileUrls) throws BusinessException;

    /** Stores the attachments (new ids for those without one). */
    void create(List<Attachment> attachments) throws BusinessException;

    /** Stores the attachments; every one gets a new id when newIds. */
    void create(List<Attachment> attachments, boolean newIds);

    void update(Attachment attachment);

    /** Marks whether each attachment can be shown converted from office formats: no converter here. */
    void setOfficeTransformEnable(List<Attachment> attachments);

    /** Copies the attachments (and their files) of reference/subReference to newReference/newSubReference. */
    void copy(Long reference, Long subReference, Long newReference, Long newSubReference, int category)
            throws BusinessException;

    /** As copy, done for that member and account. */
    void copy(Long reference, Long subReference, Long newReference, Long newSubReference, int category, Long memberId,
            Long accountId);

    void deleteByIds(List<Long> ids);

    void deleteByReference(Long reference, Long subReference) throws BusinessException;
}
