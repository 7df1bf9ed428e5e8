package com.velsavia.dicom.association;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.velsavia.dicom.AssociationMode;
import com.velsavia.dicom.Uid;

import org.junit.jupiter.api.Test;

class UserInformationTest
{
	/**
	 * An acceptor answers a role selection with the roles seen from the requestor, as the requestor
	 * proposed them: a requestor that asks to be the storage SCP (as for C-GET) gets SCU no, SCP yes.
	 */
	@Test
	void acceptorEchoesTheRequestorsRoleSelection()
	{
		final Association acceptor = new Association("TEST_SCP", null, null, AssociationMode.ACCEPTOR, null, null,
													 System.out, null);
		acceptor.userInfoItems = new ScuScpRole[]{new ScuScpRole(Uid.ctStorage, false, true)};
		final UserInformation reply = new UserInformation();
		reply.addSubItems(acceptor);
		final ScuScpRole role = reply.getScuScpRoles()[0];
		assertEquals("SCU=false SCP=true", "SCU=" + role.getScu() + " SCP=" + role.getScp());
	}
}
