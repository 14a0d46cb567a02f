/*
 * UI tests of login and user management against a backend that starts with only the admin account.
 * They drive the screen through the base class's text helpers. Where the screen cannot show the
 * result, they seed or check accounts through NetworkClient directly.
 */
package com.dorvolix.app

import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import org.junit.Assert.assertEquals
import org.junit.Test

class AccountTest : AppTestBase() {
    /**
     * Returns only once the user list reports it has loaded, so later lookups see the rows.
     */
    private fun openUserList(account: String, password: String = "secret1") {
        logIn(account, password)
        waitFor("登录成功：", substring = true)
        click("注册/管理用户")
        waitFor("已加载", substring = true)
    }

    /**
     * A null role keeps the dialog's default choice, which the manager test relies on being a
     * plain user.
     */
    private fun createInDialog(username: String, role: String? = null) {
        click("创建用户")
        type("账号", username)
        type("密码", "secret1")
        role?.let { clickInDialog(it) }
        clickInDialog("创建")
    }

    @Test
    fun adminLogsIn() {
        logIn("admin", "admin123")
        waitFor("登录成功：admin")
        rule.onNodeWithText("admin").assertIsDisplayed()
        rule.onNodeWithText("注册/管理用户").assertIsDisplayed()
    }

    @Test
    fun wrongPasswordShowsTheReasonInTheDialog() {
        logIn("admin", "wrong-password")
        waitFor("账号或密码错误")
        rule.onNodeWithText("密码").assertIsDisplayed()
    }

    @Test
    fun adminCreatesAManagerAndATakenNameIsRefused() {
        openUserList("admin", "admin123")
        createInDialog("bob", role = "子管理员")
        waitFor("@bob")
        // Exactly one node shows the manager label: bob's new row.
        rule.onAllNodes(hasText("子管理员")).assertCountEquals(1)

        click("创建用户")
        type("账号", "bob")
        type("密码", "12345")
        // Five characters keep the create button disabled. performTextInput appends, so the next
        // line makes the password six characters, and the backend then refuses the duplicate name.
        rule.onNode(hasText("创建") and hasClickAction()).assertIsNotEnabled()
        type("密码", "6")
        clickInDialog("创建")
        waitFor("账号已存在：bob")
        rule.onNodeWithText("创建").assertIsDisplayed()
    }

    @Test
    fun managerCreatesAPlainUser() {
        createUser("mgr", "secret1", role = "manager")
        openUserList("mgr")
        click("创建用户")
        rule.onNodeWithText("子管理员只能创建普通用户。").assertIsDisplayed()
        clickInDialog("取消")
        createInDialog("dave")
        waitFor("@dave")
        rule.onAllNodes(hasText("普通用户")).assertCountEquals(1)
    }

    @Test
    fun adminDeletesAUser() {
        createUser("carol", "secret1")
        openUserList("admin", "admin123")
        waitFor("@carol")
        click("删除用户")
        clickInDialog("删除")
        waitForNo("@carol")
        // A fresh admin token confirms through the API that only the admin account is left.
        val token = NetworkClient.login("admin", "admin123").token
        assertEquals(listOf("admin"), NetworkClient.fetchUsers(token).map { it.username })
    }

    @Test
    fun managerMayDeletePlainUsersOnly() {
        createUser("mgr", "secret1", role = "manager")
        createUser("mgr2", "secret1", role = "manager")
        createUser("eve", "secret1")
        openUserList("mgr")
        waitFor("@eve")
        // Four accounts exist (admin, mgr, mgr2 and eve), yet only one delete button shows, and
        // its confirmation names eve.
        rule.onAllNodes(hasText("删除用户")).assertCountEquals(1)
        click("删除用户")
        rule.onNodeWithText("确定删除 eve 吗？").assertIsDisplayed()
    }
}
